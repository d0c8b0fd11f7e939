package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Replaces only optimizationProgress; isEn picks English, otherwise Chinese text.
 */
internal fun setAnchorIdentifyingState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        optimizationProgress = if (isEn) "Filtering & identifying anchors..." else "识别锚点..."
    ) }
}
