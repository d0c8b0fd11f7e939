/*
 * Acts as a callable that scrolls the chart so that a given record's point sits in the middle of
 * the viewport, and marks that point as selected. The scroll animates in the supplied coroutine
 * scope.
 */
package com.example.myapplication

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CenterChartOnRecord(
    private val records: List<DetectionRecord>,
    private val density: Density,
    private val scope: CoroutineScope,
    private val record: DetectionRecord,
    private val pointWidthDp: MutableFloatState,
    private val scrollState: ScrollState,
    private val selectedIndex: MutableIntState
) : () -> Unit {
    /**
     * The record is found by mileageValue, so with duplicate mileages the first match wins, and a
     * record that is not found falls back to index 0.
     */
    override fun invoke() {
        // 总体实际坐标
        val realIdx = records.indexOfFirst { it.mileageValue == record.mileageValue }
            .takeIf { it != -1 } ?: 0
        with(density) {
            val pw = pointWidthDp.floatValue.dp.toPx()
            // The cursor is at the centre of the point. With pw = 30 px and realIdx = 4, that
            // gives 4·30 + 15.
            val cursorX = realIdx * pw + pw / 2
            // 动画移动滚动条
            scope.launch {
                // Half the viewport is subtracted so that the point lands mid-screen. For example,
                // cursorX 135 with a 100 px viewport gives a target of 85.
                val target = (cursorX - scrollState.viewportSize / 2f).toInt()
                // Near either end of the chart, the clamp stops the point from being centred.
                scrollState.animateScrollTo(target.coerceIn(0, scrollState.maxValue))
            }
            // This runs at once, before the animation ends, because launch returns without
            // waiting.
            selectedIndex.intValue = realIdx
        }
    }
}
