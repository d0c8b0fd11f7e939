/*
 * Live monitoring view. It shows GPS status, satellite count, line and mileage, speed, the latest
 * horizontal and vertical readings, the current alert, a waveform of recent samples, an unread
 * level-3 alert chip and a start/stop button. Everything is read from viewModel.state on each
 * recomposition; the only local state belongs to the start dialog. Stopping takes effect
 * immediately. Starting goes through a dialog where vehicle, train number, direction and the
 * mapping option are chosen before viewModel.startDetection is called.
 */
package com.example.myapplication

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Live monitor: position, GPS, live X/Z with a small waveform, alert, and start/stop. */
@Composable
fun DetectionScreen(viewModel: InspectorViewModel, onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val uiState = viewModel.state.collectAsState()
    val dialogState = viewModel.dialogState.collectAsState()
    val s = uiState.value
    val en = s.isEnglish

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (s.isGpsLost) Trans.gpsLostMsg(en) else Trans.systemOnline(en),
                color = if (s.isGpsLost) techAlertRed else techNeonGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            TextButton(onClick = onNavigateBack) { Text(Trans.about(en), color = techTextSecondary, fontSize = 12.sp) }
        }
        Text(Trans.satellites(s.satelliteCount, en), color = techTextSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Text(Trans.formatLineName(s.lineName, en), color = techAccent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(s.currentMileage, color = techTextPrimary, fontSize = 28.sp, fontWeight = FontWeight.Black)
        // The features line is left out entirely when the string is empty, rather than leaving a
        // blank row.
        if (s.currentFeatures.isNotEmpty()) Text(s.currentFeatures, color = techTextSecondary, fontSize = 12.sp)
        // speed is multiplied by 3.6, the m/s to km/h factor, so 10 becomes "36.0 km/h".
        Text(String.format(Locale.US, "%.1f km/h", s.speed * 3.6f), color = techTextPrimary, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text(Trans.horizontalX(en), color = techTextSecondary, fontSize = 11.sp)
                Text(String.format(Locale.US, "%.3fg", s.x), color = techAccent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Trans.verticalZ(en), color = techTextSecondary, fontSize = 11.sp)
                Text(String.format(Locale.US, "%.3fg", s.z), color = techNeonGreen, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Compares the English rendering so the colour test works in either display language. Only
        // an alert that formats to "NORMAL" is shown in green.
        val isNormal = Trans.formatAlert(s.currentAlert, true) == "NORMAL"
        Text(
            Trans.formatAlert(s.currentAlert, en),
            color = if (isNormal) techNeonGreen else techAlertRed, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(vertical = 8.dp)
        )

        // Waveform of the recent samples: X in accent, Z in green, centred on zero.
        val xs = s.xHistory
        val zs = s.zHistory
        Canvas(Modifier.fillMaxWidth().height(120.dp).background(techCardBg, RoundedCornerShape(8.dp))) {
            val mid = size.height / 2
            drawLine(techGridColor, Offset(0f, mid), Offset(size.width, mid))
            // Both series share one scale: the largest absolute value across xs and zs, floored at
            // 0.1. The floor keeps a flat signal from being stretched to full height and stops the
            // division from ever hitting zero. For example, a peak of 0.05 becomes 0.1, and a
            // sample of 0.05 is drawn 0.45 of the half-height above the midline, because values
            // are also scaled by 0.9 to leave a margin.
            val peak = ((xs + zs).maxOfOrNull { kotlin.math.abs(it) } ?: 0f).coerceAtLeast(0.1f)
            for ((data, color) in listOf(xs to techAccent, zs to techNeonGreen)) {
                // A segment needs two points. Skipping shorter series also keeps data.size - 1 in
                // the step from being zero.
                if (data.size < 2) continue
                // Points are spread evenly over the full canvas width. For example, 50 samples on
                // a 980 px canvas give a step of 20 px.
                val step = size.width / (data.size - 1)
                for (i in 1 until data.size) {
                    drawLine(
                        color,
                        Offset((i - 1) * step, mid - data[i - 1] / peak * mid * 0.9f),
                        Offset(i * step, mid - data[i] / peak * mid * 0.9f),
                        strokeWidth = 2f
                    )
                }
            }
        }

        // Shown only while unread level-3 alerts exist. A tap anywhere on the red chip calls
        // markAlertsRead.
        if (s.unreadL3Count > 0) {
            Text(
                if (en) "L3 ALERTS: ${s.unreadL3Count} (tap to mark read)" else "三级超限: ${s.unreadL3Count} 条（点击标记已读）",
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp).background(techAlertRed, RoundedCornerShape(12.dp))
                    .clickable { viewModel.markAlertsRead(context) }.padding(horizontal = 12.dp, vertical = 4.dp)
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { if (s.isRecording) viewModel.stopDetection(context) else viewModel.showDialog(DialogType.START_DETECTION) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (s.isRecording) techAlertRed else techAccent)
        ) {
            Text(if (s.isRecording) (if (en) "STOP" else "停止检测") else Trans.missionStart(en), fontWeight = FontWeight.Bold)
        }
    }

    // The remembered values below live only while the dialog is in composition, so each opening
    // starts again from the current defaults.
    if (dialogState.value.showStartDetection) {
        // Preselects the config named as default, otherwise the first config. It is null only when
        // vehicleConfigs is empty, because choosing a chip always sets a non-null value.
        val vehicle = remember { mutableStateOf(s.vehicleConfigs.firstOrNull { it.name == s.defaultVehicleName } ?: s.vehicleConfigs.firstOrNull()) }
        val train = remember { mutableStateOf("") }
        // Starts from the state's direction. If that value is none of the three stored words, no
        // direction chip appears selected.
        val direction = remember { mutableStateOf(s.lineDirection) }
        val withMapping = remember { mutableStateOf(false) }
        // Used only when no vehicle is selected, which can happen only with an empty
        // vehicleConfigs. It is built from the global thresholds under the default vehicle name.
        val fallback = VehicleConfig(s.defaultVehicleName, s.l1H, s.l1V, s.l2H, s.l2V, s.l3H, s.l3V)
        AlertDialog(
            onDismissRequest = { viewModel.dismissDialog(DialogType.START_DETECTION) },
            containerColor = techCardBg,
            title = { Text(Trans.missionStart(en), color = techTextPrimary) },
            text = {
                Column {
                    Text(Trans.vehicles(en), color = techTextSecondary, fontSize = 12.sp)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (v in s.vehicleConfigs) {
                            FilterChip(selected = vehicle.value?.name == v.name, onClick = { vehicle.value = v }, label = { Text(v.name) })
                        }
                    }
                    OutlinedTextField(
                        value = train.value, onValueChange = { train.value = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(Trans.trainNo(en)) }, singleLine = true, colors = techTextFieldColors()
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(Trans.direction(en), color = techTextSecondary, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The stored direction values are fixed Chinese words, and only the labels
                        // follow the language. startDetection therefore receives the same value in
                        // both languages.
                        for ((dir, label) in listOf("上行" to Trans.upbound(en), "下行" to Trans.downbound(en), "单线" to Trans.singleline(en))) {
                            FilterChip(selected = direction.value == dir, onClick = { direction.value = dir }, label = { Text(label) })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = withMapping.value, onCheckedChange = { withMapping.value = it })
                        Text(Trans.simultaneousMapping(en), color = techTextPrimary, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.startDetection(context, vehicle.value ?: fallback, train.value, direction.value, withMapping.value)
                    viewModel.dismissDialog(DialogType.START_DETECTION)
                }) { Text(Trans.missionStart(en), color = techAccent) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissDialog(DialogType.START_DETECTION) }) { Text(Trans.cancel(en), color = techTextSecondary) }
            }
        )
    }
}
