/*
 * Shows a long toast warning of a global offset, rounded to whole metres. Locale.US keeps the
 * number's digits the same whatever the device locale is.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun showOffsetWarning(context: Context, isEn: Boolean, offset: Double) {
    Toast.makeText(
        context,
        if (isEn) {
            "Warning: global offset ${String.format(java.util.Locale.US, "%.0f", offset)}m detected. Fusion may degrade accuracy. Continue?"
        } else {
            "警告: 检测到全局偏移${String.format(java.util.Locale.US, "%.0f", offset)}m (可能来自不同GPS源)，融合可能降低精度。继续？"
        },
        Toast.LENGTH_LONG
    ).show()
}
