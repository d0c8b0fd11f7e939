/*
 * Shows the offset warning on every call, then adds a rejection toast and returns false when the
 * offset exceeds 500; otherwise returns true.
 */
package com.example.myapplication

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkFusionOffset(
    context: Context, isEn: Boolean, offset: Double
): Boolean {
    withContext(Dispatchers.Main) { showOffsetWarning(context, isEn, offset) }
    // Exactly 500.0 still passes.
    if (offset > 500.0) {
        withContext(Dispatchers.Main) { showFusionRejected(context, isEn, offset) }
        return false
    }
    return true
}
