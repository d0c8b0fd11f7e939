/*
 * Finishes a smart optimization run on screen. It clears the optimizing flag and progress text in
 * the view model's state flow, then builds a summary and shows it as a long toast. With a
 * diagnostic, the summary gives the point count and ratio plus health and drift suffixes, in
 * English or Chinese depending on isEn. Without one, it is a fixed completion text.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast
import com.example.myapplication.CoordinateOptimizer.LibraryDiagnostic
import com.example.myapplication.CoordinateOptimizer.LibraryHealth
import kotlinx.coroutines.flow.update
import java.util.Locale

class SmartOptimizeToast(
    private val model: InspectorViewModel,
    private val diagnostic: LibraryDiagnostic?,
    private val hasDrift: Boolean,
    private val driftCount: Int,
    private val isEn: Boolean,
    private val context: Context
) {
    /**
     * The state reset comes first, through update, so the optimizing mode ends before any text is
     * built.
     */
    fun show() {
        // 触发 UI 刷新
        model._state.update { it.copy(isOptimizing = false, optimizationProgress = "") }
        
        val statusText = when (diagnostic?.health) {
            LibraryHealth.POOR -> ""
            LibraryHealth.FAIR -> ""
            LibraryHealth.GOOD -> ""
            null -> ""
        }
        
        // When drift was found, the count is added after a space, so a driftCount of 3 gives " 3";
        // otherwise nothing is added.
        val driftText = if (hasDrift) {
            " ${driftCount}"
        } else ""
        
        val message = if (diagnostic != null) {
            if (isEn) {
                "Optimized ${diagnostic.totalPoints} pts, ratio ${String.format(Locale.US, "", diagnostic.medRatio)} $statusText$driftText"
            } else {
                "${diagnostic.totalPoints}${String.format(Locale.US, "", diagnostic.medRatio)} $statusText$driftText"
            }
        } else {
            // With no diagnostic, only the language choice decides the text.
            if (isEn) "Topology Optimized" else "智能优化完成"
        }
        
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
