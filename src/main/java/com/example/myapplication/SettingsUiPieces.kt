/*
 * Small composables that the settings screens place into their rows, buttons and dialogs: row
 * icons, calibration button labels, a block showing the stored calibration values, and the parts
 * of the factory-reset dialog. Each piece that takes State<InspectorState> reads its value while
 * composing. A change of isEnglish or isCalibrating therefore recomposes that piece with the other
 * text. Texts come either from Trans, which is given the language flag, or from inline
 * English/Chinese pairs chosen by isEnglish. The reset confirm button calls the view model's
 * clearAllData first and the caller's onDone after it.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Adjust
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Setting row icons, tinted with the accent colour; the row title names them.
@Composable
fun SensitivityIcon() = Icon(Icons.Default.Sensors, null, tint = techAccent)

@Composable
fun GainIcon() = Icon(Icons.Default.Equalizer, null, tint = techAccent)

@Composable
fun ScaleIcon() = Icon(Icons.Default.Straighten, null, tint = techAccent)

@Composable
fun CalibrateIcon() = Icon(Icons.Default.Adjust, null, tint = techAccent)

@Composable
fun Cali9Icon() = Icon(Icons.Default.ScreenRotation, null, tint = techAccent)

// Calibration button labels (SettingsAnimatedContent).
@Composable
fun NextStepLabel(uiState: State<InspectorState>) = Text(Trans.next(uiState.value.isEnglish))

@Composable
fun CancelLabel(uiState: State<InspectorState>) = Text(Trans.cancel(uiState.value.isEnglish))

/**
 * The same button reads as the in-progress label while isCalibrating is true and as the start
 * label otherwise.
 */
@Composable
fun CalibrateLabel(uiState: State<InspectorState>) = Text(
    if (uiState.value.isCalibrating) Trans.calibrating(uiState.value.isEnglish)
    else Trans.calibrate(uiState.value.isEnglish)
)

@Composable
fun Cali9Label(uiState: State<InspectorState>) = Text(Trans.startCali9(uiState.value.isEnglish))

/** Stored calibration offsets and axis scales. */
@Composable
fun Cali9StatusContent(uiState: State<InspectorState>) {
    // The state is read once, so both lines are formatted from the same value.
    val s = uiState.value
    Column(Modifier.padding(8.dp)) {
        // Locale.US keeps the decimal point a dot whatever the device locale is. %.3f rounds
        // offsets to three places; for example, 0.01234 shows as 0.012.
        Text(
            (if (s.isEnglish) "Offset" else "零偏") +
                String.format(Locale.US, " X: %.3f  Z: %.3f", s.offsetX, s.offsetZ),
            color = techNeonGreen,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
        // Scales get two places; for example, 0.987 shows as 0.99.
        Text(
            (if (s.isEnglish) "Scale" else "幅值系数") +
                String.format(Locale.US, " X: %.2f  Z: %.2f", s.scaleX, s.scaleZ),
            color = techNeonGreen,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

// Factory-reset dialog pieces (DataSecuritySettings).
@Composable
fun FactoryResetConfirmButton(
    viewModel: InspectorViewModel,
    context: Context,
    uiState: State<InspectorState>,
    onDone: () -> Unit,
) {
    // clearAllData is called before onDone inside the same click. The red content colour marks the
    // button as destructive.
    TextButton(
        onClick = {
            viewModel.clearAllData(context)
            onDone()
        },
        colors = ButtonDefaults.textButtonColors(contentColor = techAlertRed)
    ) { SettingsConfirmLabel(uiState)(this) }
}

@Composable
fun FactoryResetCancelButton(uiState: State<InspectorState>, onDismiss: () -> Unit) {
    // Dismissing only calls onDismiss; nothing is cleared on this path.
    TextButton(onClick = onDismiss) {
        Text(Trans.cancel(uiState.value.isEnglish), color = techTextSecondary)
    }
}

@Composable
fun FactoryResetTitle(uiState: State<InspectorState>) = Text(
    if (uiState.value.isEnglish) "Clear all data?" else "确认清除所有数据？",
    color = techAlertRed,
    fontWeight = FontWeight.Bold
)

/**
 * This text states what the reset removes in its own words; it is not derived from clearAllData.
 */
@Composable
fun FactoryResetText(uiState: State<InspectorState>) = Text(
    if (uiState.value.isEnglish) "All detection records, the coordinate library and the authorization will be deleted. This cannot be undone."
    else "将永久删除所有检测记录、坐标库及授权信息，且无法恢复。",
    color = techTextPrimary
)
