/*
 * Shows a short toast giving how many records the list holds.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

fun Context.showImportedCount(recs: MutableList<DetectionRecord>) {
    Toast.makeText(this, "Imported ${recs.size}", Toast.LENGTH_SHORT).show()
}
