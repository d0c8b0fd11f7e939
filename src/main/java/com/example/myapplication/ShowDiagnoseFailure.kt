/*
 * Shows a long toast with the exception's message, in English or Chinese as isEn selects.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

fun showDiagnoseFailure(context: Context, isEn: Boolean, e: Exception) {
    Toast.makeText(
        context,
        if (isEn) "Diagnose failed: ${e.message}" else "诊断失败: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
