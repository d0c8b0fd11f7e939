/*
 * Replaces only optimizationProgress with the deduplicating message; copy keeps every other field
 * unchanged.
 */
package com.example.myapplication

import kotlinx.coroutines.flow.update

internal fun setDeduplicatingState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        optimizationProgress = if (isEn) "Deduplicating..." else "去重精简..."
    ) }
}
