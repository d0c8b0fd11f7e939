/*
 * Imports mileage references on the IO dispatcher. Incoming anchors first clear nearby stored
 * anchors, then the batch is written, then each affected line and direction is recalibrated. A
 * toast in the UI language then reports the size of the given list.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun InspectorViewModel.importAndReport(mode: String, refs: List<MileageReference>, context: Context) {
    withContext(Dispatchers.IO) {
        // In both modes an incoming anchor takes the place of a nearby existing one (else Replace
        // doubles the anchors); overwrite mode then replaces the lines' non-anchor points, any
        // other mode appends.
        run {
            val incomingAnchors = refs.filter { it.isAnchor }
            val dao = database?.detectionDao()
            if (incomingAnchors.isNotEmpty()) {
                val old = dao?.getAllAnchorPoints().orEmpty()
                incomingAnchors.forEach { n ->
                    val dup = old.firstOrNull {
                        it.lineName == n.lineName &&
                            it.lineDirection == n.lineDirection &&
                            CoordinateOptimizer.calculateDistance(
                                it.latitude,
                                it.longitude,
                                n.latitude,
                                n.longitude
                            ) < 5.0
                    }
                    if (dup != null) dao?.deletePointById(dup.id)
                }
            }
            if (mode == "覆盖") dao?.overwriteMileageLibrary(refs) else dao?.insertMileageRefs(refs)
        }
        // Calibrating after the write lets it see the new points; pairs are deduplicated, so refs
        // on A/up, A/up and B/down calibrate twice.
        refs.asSequence().map { it.lineName to it.lineDirection }.distinct().toList().forEach { (line, dir) ->
            calibrateLine(line, dir)
        }
    }
    withContext(Dispatchers.Main) {
        Toast.makeText(
            context,
            if (_state.value.isEnglish) "Imported ${refs.size}" else "导入完成: ${refs.size}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
