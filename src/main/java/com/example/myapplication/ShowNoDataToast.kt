/*
 * Shows a short "No data" toast in the given context.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

suspend fun showNoDataToast(context: Context) {
    Toast.makeText(context, "No data", Toast.LENGTH_SHORT).show()
}
