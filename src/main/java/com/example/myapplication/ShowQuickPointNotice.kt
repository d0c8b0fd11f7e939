/*
 * Shows a long toast, in the language set by state.isEnglish, warning that the entered mileage
 * differs greatly from the GPS estimate.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

fun showQuickPointNotice(context: Context, state: InspectorState) {
    Toast.makeText(
        context,
        if (state.isEnglish) {
            "Notice: Large difference from GPS estimate"
        } else {
            "提示：输入里程与GPS预估差异较大"
        },
        Toast.LENGTH_LONG
    ).show()
}
