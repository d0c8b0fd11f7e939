package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Like the other step setters, touches computingMessage alone via copy.
 */
internal fun setSplineCalibrationState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        computingMessage = if (isEn) "Spline calibration..." else "样条校准..."
    ) }
}
