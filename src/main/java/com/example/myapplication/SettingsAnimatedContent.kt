/*
 * Renders the calibration part of a settings panel, picking between a guided step view and an idle
 * view based on the step number the caller passes in. Both views read their text and flags from
 * the shared InspectorState on each recomposition. Every button only calls a method on the view
 * model, so the view model owns all calibration transitions and this class just displays state and
 * dispatches clicks.
 */
package com.example.myapplication

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the state and view model so that invoke can be called like a composable function; reading
 * uiState.value during composition makes the UI recompose when the state changes.
 */
class SettingsAnimatedContent(
    private val uiState: State<InspectorState>,
    private val viewModel: InspectorViewModel
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, step: Int) {
        // A positive step means a guided calibration is in progress
        if (step > 0) {
            Column {
                // The title and tip both come from Trans, chosen by the current step and the
                // language flag, so each step number needs its own text there.
                Text(
                    text = Trans.caliStepTitle(step, uiState.value.isEnglish),
                    fontWeight = FontWeight.Bold,
                    color = techAccent,
                    fontSize = 16.sp
                )
                Text(
                    text = Trans.caliStepTip(step, uiState.value.isEnglish),
                    color = techTextPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Using remember keyed on viewModel keeps the same click lambda across
                    // recompositions until the view model instance changes; weight(1f) on both
                    // buttons splits the row evenly.
                    Button(
                        onClick = remember(viewModel) { { viewModel.nextCalibrationStep() } },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp)
                    ) { NextStepLabel(uiState) }
                    OutlinedButton(
                        onClick = remember(viewModel) { { viewModel.cancelCalibration() } },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(8.dp)
                    ) { CancelLabel(uiState) }
                }
            }
        } else {
            Column {
                TechSettingItem(Trans.calibrate(uiState.value.isEnglish), Trans.calibrateTip(uiState.value.isEnglish), { CalibrateIcon() })
                // The button is disabled while isCalibrating is true so a second run cannot start,
                // and its colour switches to the grid colour to show that.
                Button(
                    onClick = remember(viewModel) { { viewModel.runCalibration() } },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = !uiState.value.isCalibrating,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (uiState.value.isCalibrating) techGridColor else techAccent)
                ) {
                    CalibrateLabel(uiState)
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp), color = techGridColor.copy(alpha = 0.5f))
                TechSettingItem(Trans.cali9(uiState.value.isEnglish), Trans.cali9Tip(uiState.value.isEnglish), { Cali9Icon() })
                // Unlike the button above, this one has no enabled condition, so it stays
                // clickable whatever the calibration state.
                Button(
                    onClick = remember(viewModel) { { viewModel.startCali9() } },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(8.dp)
                ) { Cali9Label(uiState) }
                // The status box appears when either offset is nonzero; for example, offsetX 0f
                // with offsetZ 0.3f shows it, while both exactly 0f hides it.
                if (uiState.value.offsetX != 0f || uiState.value.offsetZ != 0f) {
                    Surface(
                        modifier = Modifier.padding(top = 12.dp),
                        color = techNeonGreen.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(4.dp)
                    ) { Cali9StatusContent(uiState) }
                }
            }
        }
    }
}
