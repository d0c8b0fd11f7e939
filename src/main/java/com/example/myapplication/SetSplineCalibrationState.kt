package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Like the other step setters, touches optimizationProgress alone via copy.
 */
internal fun setSplineCalibrationState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        optimizationProgress = if (isEn) "Spline calibration..." else "样条校准..."
    ) }
}
