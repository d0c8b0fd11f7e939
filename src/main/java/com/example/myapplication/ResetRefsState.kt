package com.example.myapplication

import kotlinx.coroutines.flow.update

/**
 * Clears isComputing only; computingMessage keeps its last text.
 */
internal fun resetRefsState(model: InspectorViewModel) {
    model._state.update { it.copy(
        isComputing = false
    ) }
}
