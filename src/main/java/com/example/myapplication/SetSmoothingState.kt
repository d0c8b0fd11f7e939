package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Sets the smoothing progress message; isOptimizing is left as it was.
 */
internal fun setSmoothingState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        optimizationProgress = if (isEn) "Smoothing mileage..." else "里程平滑..."
    ) }
}
