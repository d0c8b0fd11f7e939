package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Sets the smoothing progress message; isComputing is left as it was.
 */
internal fun setSmoothingState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        computingMessage = if (isEn) "Smoothing mileage..." else "里程平滑..."
    ) }
}
