/*
 * Shows a long toast saying 10+ runs are needed; isEn selects English, otherwise Chinese.
 */
package com.example.myapplication

import android.widget.Toast

internal fun showInsufficientDataToast(context: android.content.Context, isEn: Boolean) {
    Toast.makeText(context,
        if (isEn) "Insufficient data (Need 10+ runs)" else "采集数据不足 (需10趟以上)",
        Toast.LENGTH_LONG).show()
}
