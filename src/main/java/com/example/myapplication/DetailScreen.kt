/*
 * Shows one recorded session. The layout has a header with line, direction, train and vehicle, a
 * fixed-height chart of the records, a readout for the point picked on the chart, the session's
 * alerts and an export dialog. Records are loaded once per sessionId. The chart, the readout row
 * and the alert list share selectedIndex, pointWidthDp and the chart's scrollState, so they all
 * act on the same chart position and selection. The export dialog is opened and closed only
 * through the view model's dialogState.
 */
package com.example.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** One session: scrollable chart, the selected point, the alert list, and export. */
@Composable
fun DetailScreen(sessionId: Long, viewModel: InspectorViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val uiState = viewModel.state.collectAsState()
    val dialogState = viewModel.dialogState.collectAsState()
    val en = uiState.value.isEnglish
    // produceState starts with an empty list and reloads when sessionId changes. Until the load
    // finishes, the header and readout are absent and vehicleConfig uses the fallback.
    val records = produceState(emptyList<DetectionRecord>(), sessionId) { value = viewModel.getSessionRecords(sessionId) }.value
    val scrollState = rememberScrollState()
    // -1 means nothing is selected. getOrNull(-1) returns null, so the readout row stays hidden
    // until an in-range index is set.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    // Width of one chart point in dp, starting at 6. The chart and the centring call below receive
    // the same state object.
    val pointWidthDp = remember { mutableFloatStateOf(6f) }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val s = uiState.value
    // Thresholds come from the saved vehicle config whose name matches the first record's
    // vehicleType. With no match, or with no records loaded yet, a config is built from the global
    // L1–L3 limits under the default vehicle name.
    val vehicleConfig = s.vehicleConfigs.firstOrNull { it.name == records.firstOrNull()?.vehicleType }
        ?: VehicleConfig(s.defaultVehicleName, s.l1H, s.l1V, s.l2H, s.l2V, s.l3H, s.l3V)
    // Records whose alertLevel is "NORMAL" or empty are left out, and the rest are ordered by
    // AlertTimestampComparator.
    val alerts = records.filter { it.alertLevel != "NORMAL" && it.alertLevel.isNotEmpty() }.sortedWith(AlertTimestampComparator())

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onNavigateBack) { Text(Trans.close(en), color = techTextSecondary) }
            Text(Trans.missionReport(en), color = techAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { viewModel.showDialog(DialogType.DETAIL_EXPORT) }) { Text(if (en) "EXPORT" else "导出", color = techAccent) }
        }
        records.firstOrNull()?.let { r ->
            Text(
                "${Trans.formatLineName(r.lineName, en)} ${Trans.formatDirection(r.lineDirection, en)}  ${Trans.train(en)}: ${r.trainNumber}  ${r.vehicleType}",
                color = techTextSecondary, fontSize = 11.sp
            )
        }
        Box(Modifier.fillMaxWidth().height(220.dp).background(techCardBg)) {
            DetailChartContent(scrollState, records, vehicleConfig, selectedIndex, pointWidthDp)()
        }
        records.getOrNull(selectedIndex.intValue)?.let { record ->
            Row(
                Modifier.fillMaxWidth().clickable { CenterChartOnRecord(records, density, scope, record, pointWidthDp, scrollState, selectedIndex)() }
                    .padding(vertical = 6.dp)
            ) {
                Text("${Trans.mileage(en)}: ${viewModel.formatMileage(record.mileageValue)}", color = techTextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Locale.US keeps a dot as the decimal separator whatever the device locale. For
                // example, 0.0456 prints as 0.046g.
                Text("${Trans.hAccel(en)}: " + String.format(Locale.US, "%.3fg", record.horizontalAcc), color = techAccent, fontSize = 12.sp, modifier = Modifier.weight(0.5f))
                Text("${Trans.vAccel(en)}: " + String.format(Locale.US, "%.3fg", record.verticalAcc), color = techNeonGreen, fontSize = 12.sp, modifier = Modifier.weight(0.5f))
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            DetailAlertListContent(alerts, uiState, records, density, scope, scrollState, pointWidthDp, selectedIndex, viewModel)()
        }
    }

    if (dialogState.value.showDetailExport) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.DETAIL_EXPORT) },
            containerColor = techCardBg,
            title = { Text(if (en) "EXPORT" else "导出", color = techTextPrimary) },
            text = {
                Column {
                    // false is passed from the export-all button and true from the export-alerts
                    // button. Neither button closes the dialog itself; only the close button below
                    // calls dismissDialog.
                    TextButton(onClick = { viewModel.exportSessionData(context, sessionId, false) }) { Text(Trans.exportAll(en), color = techAccent) }
                    TextButton(onClick = { viewModel.exportSessionData(context, sessionId, true) }) { Text(Trans.exportAlerts(en), color = techAccent) }
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.dismissDialog(DialogType.DETAIL_EXPORT) }) { Text(Trans.close(en), color = techTextSecondary) } }
        )
    }
}
