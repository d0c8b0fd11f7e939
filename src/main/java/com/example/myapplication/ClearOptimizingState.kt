package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Clears isOptimizing only; optimizationProgress keeps its last text.
 */
internal fun clearOptimizingState(model: InspectorViewModel) {
    // update() applies the copy atomically, so fields changed concurrently by other writers are
    // kept.
    model._state.update { it.copy(
        isOptimizing = false
    ) }
}
