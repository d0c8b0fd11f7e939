/*
 * Shows a short Chinese-only toast confirming that all data was cleared.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun clearAllDataToast(context: Context) {
    Toast.makeText(context, "所有数据已清除", Toast.LENGTH_SHORT).show()
}
