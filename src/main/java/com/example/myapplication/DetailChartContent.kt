/*
 * Draws the horizontally scrolling detail chart of records. The selected point lives in a shared
 * MutableIntState that the chart both reads and writes back on taps. The scroll state and point
 * width are the same kinds of objects that CenterChartOnRecord takes, and the chart is
 * records.size × pointWidthDp wide. This keeps that class's pixel arithmetic in line with where
 * each point is drawn.
 */
package com.example.myapplication

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

class DetailChartContent(
    private val scrollState: ScrollState,
    private val chartRecords: List<DetectionRecord>,
    private val vehicleConfig: VehicleConfig,
    private val selectedIndex: MutableIntState,
    private val pointWidthDp: MutableFloatState
) {
@Composable
    operator fun invoke() {
        val accValues = chartRecords.map { it.horizontalAcc }
        // Locale.US keeps the decimal separator a dot whatever the device locale, so 12.5 becomes
        // "12.500".
        val mileValues = chartRecords.map { "%.3f".format(Locale.US, it.mileageValue) }
        val chartLineColor = Color(0xFF00B0FF)

        Box(Modifier.horizontalScroll(scrollState)) {
            // Reading selectedIndex.intValue here makes this content recompose whenever any caller
            // changes the selection.
            InteractiveChart(
                accData = accValues, mileData = mileValues, lineColor = chartLineColor, topPadding = 0f,
                selectedIndex = selectedIndex.intValue,
                onPointSelected = { selectedIndex.intValue = it },
                modifier = Modifier
                    .width((chartRecords.size * pointWidthDp.floatValue).dp)
                    .fillMaxHeight(),
                level2Threshold = vehicleConfig.l2H,
                level3Threshold = vehicleConfig.l3H
            )
        }
    }
}
