/*
 * Shows a long toast, in English or Chinese, saying fusion was refused and needs manual review.
 * The offset is rounded to whole metres, so 523.6 shows as 524.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun showFusionRejected(context: Context, isEn: Boolean, offset: Double) {
    Toast.makeText(
        context,
        if (isEn) {
            "Fusion rejected: offset too large (${String.format("%.0f", offset)}m). Manual review needed."
        } else {
            "融合已拒绝: 偏移过大(${String.format(java.util.Locale.US, "%.0f", offset)}m)，建议人工审查。"
        },
        Toast.LENGTH_LONG
    ).show()
}
