package com.example.myapplication

import android.util.Log

/**
 * Inserts in chunks of 500. Chunks written before a failure stay saved, yet the whole batch is put
 * back, so those records can be inserted again.
 */
internal suspend fun InspectorService.saveRemainingBuffer(remainingBatch: List<DetectionRecord>) {
    try {
        remainingBatch.chunked(500).forEach { chunk ->
            database.detectionDao().insertAll(chunk)
        }
    } catch (e: Exception) {
        Log.e("InspectorService", "Final buffer save failed", e)
        // Put the unsaved records back at the front of the buffer so they are retried first
        synchronized(recordBuffer) {
            recordBuffer.addAll(0, remainingBatch)
        }
    }
}
