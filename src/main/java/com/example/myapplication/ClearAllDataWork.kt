/*
 * Wipes stored data in a fixed order: database tables on the IO dispatcher, then the settings
 * preferences, then reloads model settings and history, and finally confirms on the main thread.
 */
package com.example.myapplication

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearAllDataWork(context: Context, model: InspectorViewModel) {
    withContext(Dispatchers.IO) {
        clearAllDataDatabaseWork(model)
    }
    context.getSharedPreferences("rail_settings", Context.MODE_PRIVATE).edit().clear().apply()
    model.loadSettings(context)
    model.loadHistory()
    // The toast is created on the main thread, so the call switches back there after the
    // background work.
    withContext(Dispatchers.Main) {
        clearAllDataToast(context)
    }
}
