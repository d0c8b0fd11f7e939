/*
 * Draws one row of a lazy list of mapping points as a rounded, bordered surface whose colours
 * depend on whether the point is valid. The row finds the point's position in the full state list
 * and builds its click and long-press callbacks from that position, so the view model is addressed
 * by state position rather than by list-row index.
 */
package com.example.myapplication

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MappingPointItemContent(
        private val items: List<MappingPoint>,
        private val viewModel: InspectorViewModel,
        private val uiState: State<InspectorState>
) {
        @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
                // Throws if index is outside the items list.
                val point = items[index]
                // indexOf matches by equality and returns the first match, or -1 when the point is
                // absent; e.g. with items [B] and state [A, B], row 0 yields originalIndex 1.
                val originalIndex = uiState.value.mappingPoints.indexOf(point)

                // 点位列表项：长按与点击分别处理，有效/无效点位使用不同背景。
                Surface(
                        modifier =
                                Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp)
                                        .combinedClickable(
                                                onLongClick = remember(viewModel, originalIndex) {
                                                        // Keyed on viewModel and originalIndex, so the same
                                                        // callback object survives recompositions until the
                                                        // point's state position changes.
                                                        MappingPointAlternate(
                                                                viewModel,
                                                                originalIndex
                                                        )
                                                },
                                                onClick = remember(viewModel, originalIndex) {
                                                        // Uses the same keys as the long-press callback, so
                                                        // both callbacks always receive the same position.
                                                        MappingPointSelect(viewModel, originalIndex)
                                                }
                                        ),
                        color =
                                if (point.isValid) techCardBg.copy(alpha = 0.3f)
                                else techAlertRed.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(8.dp),
                        border =
                                BorderStroke(
                                        0.5.dp,
                                        if (point.isValid) techGridColor
                                        else techAlertRed.copy(alpha = 0.5f)
                                )
                ) { MappingPointContent(point) }
        }
}
