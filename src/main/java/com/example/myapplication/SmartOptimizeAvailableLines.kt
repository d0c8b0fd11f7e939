/*
 * Returns distinct line name and direction pairs, or an empty list without a database.
 */
package com.example.myapplication

suspend fun smartOptimizeAvailableLines(model: InspectorViewModel): List<LineNameDirection> {
    val databaseRef = model.database ?: return emptyList()
    return databaseRef.detectionDao().getDistinctLineNames()
}
