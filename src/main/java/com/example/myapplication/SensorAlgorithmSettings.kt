/*
 * Renders a settings panel for the sensor filtering parameters: a smoothing slider, a global gain
 * slider and two per-axis scale fields. Every control writes back by passing a copy of the current
 * uiState value, with one field changed, to viewModel.updateSettings, so the view model's state
 * stays the single source that the sliders read from. The scale fields instead keep their own text
 * buffers and resync them from that state. Callers construct the class once and call it like a
 * composable function.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Holds no state of its own; invoke() reads uiState.value on every recomposition, so what it shows
 * follows whatever the view model publishes.
 */
class SensorAlgorithmSettings(
    val viewModel: InspectorViewModel,
    val context: Context,
    val uiState: State<InspectorState>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The trailing lambda shows the live filterAlpha readout beside the heading.
            TechSettingItem(
                title = Trans.sensorSensitivity(uiState.value.isEnglish),
                subtitle = Trans.sensitivityDesc(uiState.value.isEnglish),
                icon = { SensitivityIcon() }
            ) { SensitivityItemContent() }

            // steps = 30 gives 30 stops between the ends, so 31 intervals of 0.6 / 31 ≈ 0.019
            // each. The copy is built from uiState.value at drag time, so the other settings keep
            // their latest values.
            Slider(
                value = uiState.value.filterAlpha,
                onValueChange = {
                    viewModel.updateSettings(
                        context,
                        uiState.value.copy(
                            filterAlpha = it
                        )
                    )
                },
                valueRange = 0.4f..1.0f,
                steps = 30,
                colors = SliderDefaults.colors(
                    thumbColor = techAccent,                  // 滑块颜色
                    activeTrackColor = techAccent,            // 已滑动部分的轨道颜色
                )
            )

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                color = techGridColor.copy(alpha = 0.5f)
            )

            TechSettingItem(
                title = if (uiState.value.isEnglish) "Global Gain" else "全局灵敏度增益 (Gain)",
                subtitle = if (uiState.value.isEnglish) "Magnifies all values." else "成倍放大晃动数值，用于对齐仪器。",
                icon = { GainIcon() }
            ) { GainItemContent() }

            // Same step count over 1.0 to 4.0 gives intervals of 3.0 / 31 ≈ 0.097.
            Slider(
                value = uiState.value.baseGain,
                onValueChange = {
                    viewModel.updateSettings(
                        context,
                        uiState.value.copy(
                            baseGain = it
                        )
                    )
                },
                valueRange = 1.0f..4.0f,
                steps = 30,
                colors = SliderDefaults.colors(
                    thumbColor = techAccent,                  // 滑块颜色
                    activeTrackColor = techAccent,            // 已滑动部分的轨道颜色
                )
            )

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                color = techGridColor.copy(alpha = 0.5f)
            )

            // No content lambda here; the row below serves as this item's body.
            TechSettingItem(
                title = if (uiState.value.isEnglish) "Amplitude Compensation" else "分轴幅值补偿 (Scale)",
                subtitle = if (uiState.value.isEnglish) "Fine-tune X/Z axis sensitivity." else "精确微调水平与垂直轴的增益系数。",
                icon = { ScaleIcon() }
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Local text buffers keep partial input; reset when the stored value changes to one
                // that they do not already hold (calibration, reset), not on their own keystrokes
                var scaleXText by remember {
                    // Locale.US forces a dot decimal separator so toFloatOrNull can parse the text
                    // back; a comma locale would give text like "1,00" that fails to parse.
                    mutableStateOf(String.format(Locale.US, "%.2f", uiState.value.scaleX))
                }
                var scaleZText by remember {
                    mutableStateOf(String.format(Locale.US, "%.2f", uiState.value.scaleZ))
                }
                // Keyed on the stored value, so it runs only when that value changes. The buffer
                // is replaced only if it parses to something else. For example, a reset to 1.0
                // while the buffer holds "1.25" rewrites it to "1.00", while typing "1.5" keeps
                // "1.5" rather than forcing "1.50".
                LaunchedEffect(uiState.value.scaleX) { if (scaleXText.toFloatOrNull() != uiState.value.scaleX) scaleXText = String.format(Locale.US, "%.2f", uiState.value.scaleX) }
                LaunchedEffect(uiState.value.scaleZ) { if (scaleZText.toFloatOrNull() != uiState.value.scaleZ) scaleZText = String.format(Locale.US, "%.2f", uiState.value.scaleZ) }
                // The buffer always takes the keystroke, but only text that parses as a float
                // reaches the view model. Empty or partial input such as "-" stays local, and the
                // stored value keeps its last parsed number.
                MicroAdjustTextField(
                    value = scaleXText,
                    onValueChange = {
                        scaleXText = it
                        it.toFloatOrNull()?.let { f -> viewModel.updateSettings(
                            context,
                            uiState.value.copy(scaleX = f)
                        ) }
                    },
                    label = "Scale X (水平)",
                    modifier = Modifier.weight(1f)
                )
                // Mirrors the X field for scaleZ, with its own buffer and effect.
                MicroAdjustTextField(
                    value = scaleZText,
                    onValueChange = {
                        scaleZText = it
                        it.toFloatOrNull()?.let { f -> viewModel.updateSettings(
                            context,
                            uiState.value.copy(scaleZ = f)
                        ) }
                    },
                    label = "Scale Z (垂直)",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    /**
     * Builds a new label around the shared state on each call and invokes it immediately.
     */
    @Composable
    fun SensitivityItemContent() = SettingsFilterAlphaLabel(uiState)()

    /**
     * Same pattern for the baseGain readout.
     */
    @Composable
    fun GainItemContent() = SettingsBaseGainLabel(uiState)()
}
