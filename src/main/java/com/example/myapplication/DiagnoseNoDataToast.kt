/*
 * Shows a short toast saying there are no diagnostic results, in English or Chinese chosen by
 * isEn.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun diagnoseNoDataToast(context: Context, isEn: Boolean) {
    Toast.makeText(context, if (isEn) "No data to diagnose" else "无诊断数据",
        Toast.LENGTH_SHORT).show()
}
