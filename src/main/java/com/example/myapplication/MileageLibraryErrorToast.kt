/*
 * Pops up a short toast showing the message of the supplied exception.
 */
package com.example.myapplication

import android.widget.Toast

class MileageLibraryErrorToast(private val context: android.content.Context, private val e: Exception) {
    fun show() {
        Toast.makeText(context, "${e.message}", Toast.LENGTH_SHORT).show()
    }
}
