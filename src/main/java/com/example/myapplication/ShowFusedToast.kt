/*
 * Shows a short toast with the number of fused runs, taken from the size of filtered.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun showFusedToast(
    context: Context, isEn: Boolean,
    outliers: List<Int>, filtered: List<List<MileageReference>>
) {
    Toast.makeText(
        context,
        if (isEn) {
            "Fused ${filtered.size} runs incrementally"
        } else {
            // Only the Chinese text mentions removed outliers, and only when the list is
            // non-empty.
            if (outliers.isNotEmpty())
                "融合 ${filtered.size} 次行程 (已剔除 ${outliers.size} 个异常并基于锚段增量更新)"
            else
                "融合 ${filtered.size} 次行程 (基于锚段增量更新)"
        },
        Toast.LENGTH_SHORT
    ).show()
}
