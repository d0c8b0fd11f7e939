package com.example.myapplication

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a long toast confirming the mapping was saved, switching to the main dispatcher and
 * picking English or Chinese from state.isEnglish.
 */
suspend fun showMappingSavedToast(context: Context, state: InspectorState) {
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            if (state.isEnglish) "Mapping saved" else "测绘保存成功",
            Toast.LENGTH_LONG
        ).show()
    }
}
