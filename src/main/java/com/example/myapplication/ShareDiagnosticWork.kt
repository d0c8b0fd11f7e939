/*
 * Offers the diagnostic text to other apps through a plain-text share chooser, with its subject
 * and chooser title in English or Chinese.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.widget.Toast

internal fun shareDiagnosticWork(context: Context, isEn: Boolean, sb: StringBuilder) {
    try {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, sb.toString())
            putExtra(Intent.EXTRA_SUBJECT,
                if (isEn) "Coordinate Library Diagnostic" else "坐标库状态诊断")
        }
        context.startActivity(Intent.createChooser(shareIntent,
            if (isEn) "Share Diagnostic" else "分享诊断结果"))
    } catch (e: Exception) {
        // If starting the chooser throws any exception, the whole report is shown as a long toast
        // so the text is still visible.
        Toast.makeText(context, sb.toString(), Toast.LENGTH_LONG).show()
    }
}
