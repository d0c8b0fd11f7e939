/*
 * Renders a tappable table of alerts in which each row scrolls a shared chart to the matching
 * point and selects it. The constructor takes state holders owned by the caller. invoke draws a
 * header, then one row per alert, and reads uiState so that a language change recomposes the
 * labels. A tap goes through scrollToRecord, which finds the chart index by timestamp, converts it
 * to pixels with pointWidthDp and density, animates sharedScrollState in scope, and then writes
 * selectedIndex.
 */
package com.example.myapplication

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All fields are references held by the caller; this class changes only selectedIndex and the
 * scroll position and only reads the rest.
 */
internal class DetailAlertListContent(
    private val alerts: List<DetectionRecord>,
    private val uiState: State<InspectorState>,
    private val chartRecords: List<DetectionRecord>,
    private val density: Density,
    private val scope: CoroutineScope,
    private val sharedScrollState: ScrollState,
    private val pointWidthDp: MutableFloatState,
    private val selectedIndex: MutableIntState,
    private val viewModel: InspectorViewModel
) {

    // Scrolls the shared chart to the first point at or after the tapped alert and selects it.
    private fun scrollToRecord(
        sortedRecords: List<DetectionRecord>,
        density: Density,
        scope: CoroutineScope,
        targetRec: DetectionRecord,
        pointWidthDp: MutableFloatState,
        sharedScrollState: ScrollState,
        selectedIndex: MutableIntState
    ) {
        // Relies on the records being in ascending timestamp order, so the first match is the
        // earliest point not before the alert; an exact timestamp match selects that point itself.
        val index = sortedRecords.indexOfFirst { it.timestamp >= targetRec.timestamp }
        // Each point is pointWidthDp wide, so the offset is index times that width in dp,
        // converted to pixels: index 3 with width 12 gives 36dp, which is 72px at density 2.
        val scrollPx = with(density) { (index * pointWidthDp.floatValue).dp.toPx() }

        scope.launch {
            sharedScrollState.animateScrollTo(scrollPx.toInt())
            // Set only after animateScrollTo returns; if another scroll interrupts the animation,
            // this coroutine is cancelled and the selection from this tap is never written.
            selectedIndex.intValue = index
        }
    }

    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The header weights 0.2, 0.5 and 0.3 match the data row below so the columns line
                // up, and the text switches on isEnglish.
                Text(
                    text = if (uiState.value.isEnglish) "LVL" else "等级",
                    modifier = Modifier.weight(0.2f),
                    color = techTextSecondary,
                    fontSize = 10.sp
                )
                Text(
                    text = if (uiState.value.isEnglish) "MILEAGE" else "里程",
                    modifier = Modifier.weight(0.5f),
                    color = techTextSecondary,
                    fontSize = 10.sp
                )
                Text(
                    text = if (uiState.value.isEnglish) "PEAK" else "峰值",
                    modifier = Modifier.weight(0.3f),
                    color = techTextSecondary,
                    fontSize = 10.sp
                )
            }
            HorizontalDivider(color = techGridColor)
            for (alert in alerts) {
                // Each row's click lambda captures its own alert and passes the chart's records
                // rather than alerts, so the index refers to chart points.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = {
                                scrollToRecord(
                                    chartRecords,
                                    density,
                                    scope,
                                    alert,
                                    pointWidthDp,
                                    sharedScrollState,
                                    selectedIndex
                                )
                            }
                        )
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = Trans.formatAlert(alert.alertLevel, uiState.value.isEnglish),
                        modifier = Modifier.weight(0.2f),
                        color = techAlertRed,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = viewModel.formatMileage(alert.mileageValue),
                        modifier = Modifier.weight(0.5f),
                        color = techTextPrimary,
                        fontSize = 11.sp
                    )
                    // Locale.US keeps a dot as the decimal separator whatever the device locale,
                    // so 1.5 becomes 1.500g.
                    String.format(Locale.US, "%.3fg", alert.alertValue).let {
                        Text(
                            text = it,
                            modifier = Modifier.weight(0.3f),
                            color = techTextPrimary,
                            fontSize = 11.sp
                        )
                    }
                }
                // A thinner, half-transparent divider separates rows, distinct from the
                // full-strength header divider above.
                HorizontalDivider(
                    thickness = 0.5.dp,
                    color = techGridColor.copy(alpha = 0.5f)
                )
            }
        }
    }
}
