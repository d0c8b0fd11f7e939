/*
 * Loads distinct line name and direction pairs, returning an empty list when no database is
 * available.
 */
package com.example.myapplication

internal suspend fun availableLinesLoader(model: InspectorViewModel): List<LineNameDirection> {
    return model.database?.detectionDao()?.getDistinctLineNames() ?: emptyList()
}
