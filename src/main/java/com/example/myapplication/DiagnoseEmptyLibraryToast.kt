/*
 * Shows a short toast saying the coordinate library has no data, in English or Chinese chosen by
 * isEn.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun diagnoseEmptyLibraryToast(context: Context, isEn: Boolean) {
    Toast.makeText(context, if (isEn) "No library data" else "坐标库为空",
        Toast.LENGTH_SHORT).show()
}
