/*
 * Counts unread L3 detections since lastCheck, giving 0 when the model has no database.
 */
package com.example.myapplication

suspend fun refreshUnreadCountQuery(model: InspectorViewModel, lastCheck: Long): Int {
    val databaseRef = model.database ?: return 0
    return databaseRef.detectionDao().getUnreadL3Count(lastCheck)
}
