/*
 * Shows a short toast, in English or Chinese by isEn, saying every run was an outlier.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

internal fun showAllOutliersToast(context: Context, isEn: Boolean) {
    Toast.makeText(
        context,
        if (isEn) "All runs are outliers"
        else "所有行程均为异常",
        Toast.LENGTH_SHORT
    ).show()
}
