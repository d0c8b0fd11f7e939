/*
 * Shows a short Chinese toast saying mock data was generated.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

suspend fun showMockDataToast(context: Context) {

    Toast.makeText(
        context,
        "模拟数据生成成功",
        Toast.LENGTH_SHORT
    ).show()

}
