/*
 * Shows a short toast telling the user the coordinate library is empty, in English or Chinese per
 * the model's language flag.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun autoCleanupLibraryToast(context: Context, model: InspectorViewModel) {
    val msg = if (model.state.value.isEnglish)
        "No library data found, import first" else "坐标库为空，请先导入数据"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
