/*
 * Shows the exception message in a long toast, or "Failed" when the message is null.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

suspend fun showImportError(context: Context, e: Exception) {
    Toast.makeText(context, e.message ?: "Failed", Toast.LENGTH_LONG).show()
}
