/*
 * Sets optimizationProgress to the GPS drift message: English when isEn is true, otherwise
 * Chinese.
 */
package com.example.myapplication

import kotlinx.coroutines.flow.update

internal fun setGpsDriftState(model: InspectorViewModel, isEn: Boolean) {
    model._state.update { it.copy(
        optimizationProgress = if (isEn) "Detecting GPS drift..." else "GPS漂移检测..."
    ) }
}
