/*
 * Chooses, from the current consent and location-permission flags, whether to raise the permission
 * rationale or start listening, and does nothing without consent; each invoke reads uiState at
 * call time.
 */
package com.example.myapplication

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DetectionConsentEffect(
    private val showRationale: MutableState<Boolean>,
    private val viewModel: InspectorViewModel,
    private val context: Context,
    private val uiState: State<InspectorState>
) {
    operator fun invoke() {
        if (uiState.value.hasConsented && !uiState.value.hasLocationPermission) {
            showRationale.value = true
        } else if (uiState.value.hasConsented) {
            viewModel.startListening(context)
        }
    }
}
