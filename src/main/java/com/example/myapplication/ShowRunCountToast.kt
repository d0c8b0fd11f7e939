/*
 * Shows a short toast saying at least two runs are needed, with the count of session IDs found.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun showRunCountToast(context: Context, isEn: Boolean, sessionIds: List<Long>) {
    Toast.makeText(
        context,
        if (isEn) "Need at least 2 runs (found ${sessionIds.size})"
        else "需要至少2次行程记录（当前${sessionIds.size}次）",
        Toast.LENGTH_SHORT
    ).show()
}
