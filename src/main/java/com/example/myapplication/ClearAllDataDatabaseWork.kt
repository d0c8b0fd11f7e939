/*
 * Deletes all detection records, then empties the mileage library, and does nothing when the
 * database is null.
 */
package com.example.myapplication

internal suspend fun clearAllDataDatabaseWork(model: InspectorViewModel) {
    model.database?.detectionDao()?.clearAllDetectionRecords()
    model.database?.detectionDao()?.clearMileageLibrary()
}
