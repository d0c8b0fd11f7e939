/*
 * Diagnoses each line and direction in the library and appends the results to the caller's list.
 * An empty library only shows a toast on the main thread and returns, leaving the list untouched.
 */
package com.example.myapplication

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun diagnoseLibraryHealthWork(
    model: InspectorViewModel,
    allDiagnostics: MutableList<CoordinateOptimizer.LibraryDiagnostic>,
    context: Context,
    isEn: Boolean
) {
    val lineDir = model.database?.detectionDao()?.getDistinctLineNames() ?: emptyList()
    if (lineDir.isEmpty()) {
        withContext(Dispatchers.Main) {
            diagnoseEmptyLibraryToast(context, isEn)
        }
        return
    }
    for (ld in lineDir) {
        // The DAO is fetched again for each line, and a null database skips that line instead of
        // failing.
        val dao = model.database?.detectionDao() ?: continue
        val points = dao.getPointsByLine(ld.lineName, ld.lineDirection)
        // A diagnosis needs at least two points on the line
        if (points.size < 2) continue
        val diag = CoordinateOptimizer.diagnoseLibrary(points)
        // The list is never cleared here, so entries already in it stay and new ones follow in DAO
        // order.
        allDiagnostics.add(diag)
    }
}
