/*
 * Renders a button that starts mapping with the manual anchor form's line name, mileage and
 * direction, then closes the start-mapping dialog; its label is drawn by StartMappingLabel from
 * uiState.
 */
package com.example.myapplication

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

class StartMappingButton(
    private val viewModel: InspectorViewModel,
    private val context: Context,
    private val formState: State<ManualAnchorForm>,
    private val uiState: State<InspectorState>
) {
    @Composable
    operator fun invoke() {
        // The remembered lambda reads formState.value only when clicked, so it always uses current
        // form input.
        Button(
            onClick =
                remember(viewModel, context, formState) {
                    {
                        val lineName = formState.value.lineName
                        // Blank or non-numeric mileage, such as "12a", parses to null and is sent
                        // as 0.0.
                        val mileageValue = formState.value.mileage.toDoubleOrNull()
                        viewModel.startMapping(
                            context = context,
                            lineName = lineName,
                            startMileage = mileageValue ?: 0.0,
                            direction = formState.value.direction
                        )
                        // Runs unconditionally after startMapping returns.
                        viewModel.dismissDialog(DialogType.START_MAPPING)
                    }
                }
        ) {
            StartMappingLabel(uiState)
        }
    }
}
