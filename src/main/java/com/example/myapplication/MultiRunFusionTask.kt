/*
 * Fuses several recorded sessions of one line and direction into a fresh set of mileage points.
 * Sessions become runs of MileageReference, CoordinateOptimizer drops outlier runs and fuses the
 * rest against stored points, and the stored non-anchor points are replaced while holding
 * viewModel.dbMutex. Toasts and the anchor reload run on the main thread.
 */
package com.example.myapplication

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.withLock

/**
 * 多 Session 融合任务。
 *
 * 流程：查 session IDs → 逐 session 转 MileageReference → detectOutlierRuns →
 * 检查非 outlier run 数 → flatten 全部 run → multiRunFusionIncremental → DB 写入。
 */
class MultiRunFusionTask(
    private val viewModel: InspectorViewModel,
    private val lineName: String,
    private val direction: String,
    private val context: Context,
    private val isEn: Boolean
) {
    suspend fun run() {
        val sessionIds = viewModel.database?.detectionDao()?.getSessionIdsByLine(lineName, direction) ?: emptyList()
        // Fusion needs at least two sessions, so fewer aborts with a toast that receives the IDs
        // found.
        if (sessionIds.size < 2) {
            withContext(Dispatchers.Main) { showRunCountToast(context, isEn, sessionIds) }
            return
        }

        val allRuns = sessionIds.mapNotNull { sid ->
            val records = viewModel.database?.detectionDao()?.getRecordsBySession(sid) ?: emptyList()
            // Sessions with ten or fewer records yield no run, so allRuns can be shorter than
            // sessionIds.
            if (records.size <= 10) return@mapNotNull null
            // Keeps mileage from -1.0 to 200.0 inclusive.
            records.filter { !(it.mileageValue < -1.0) && !(it.mileageValue > 200.0) }.map { rec ->
                val infra = if (rec.infrastructure == "ESTIMATED") "" else rec.infrastructure
                MileageReference(lineName = lineName, lineDirection = direction,
                    latitude = rec.latitude, longitude = rec.longitude, mileageValue = rec.mileageValue,
                    mileageText = rec.mileage, features = infra, runCount = 1, isAnchor = false)
            }
        }

        // The returned indices are positions in allRuns, not session IDs.
        val outlierIndices = CoordinateOptimizer.detectOutlierRuns(allRuns)
        val runsToFuse = if (outlierIndices.isNotEmpty()) allRuns.filterIndexed { idx, _ -> idx !in outlierIndices.toSet() } else allRuns
        // For example, three runs with two outliers leave one run, which aborts.
        if (runsToFuse.size < 2) {
            withContext(Dispatchers.Main) { showAllOutliersToast(context, isEn) }
            return
        }

        val existingAnchors = viewModel.database?.detectionDao()?.getPointsByLine(lineName, direction) ?: emptyList()
        val allRefs = runsToFuse.flatten()

        val fusedRefs = CoordinateOptimizer.multiRunFusionIncremental(existingAnchors, allRefs, { checkFusionOffset(context, isEn, it) })
        if (fusedRefs.isEmpty()) return

        viewModel.dbMutex.withLock {
            val dao = viewModel.database?.detectionDao()
            // Deletes non-anchor points once per distinct line and direction pair found in the
            // result.
            fusedRefs.map { it.lineName to it.lineDirection }.distinct().forEach { (ln, ld) -> dao?.deleteNonAnchorPointsByLine(ln, ld) }
            // Inserts in batches of 1000 with a short pause and a yield after each, so 2500 points
            // take three inserts.
            fusedRefs.chunked(1000).forEach { batch -> dao?.insertMileageRefs(batch); delay(5); yield() }
        }

        withContext(Dispatchers.Main) { showFusedToast(context, isEn, outlierIndices, runsToFuse); viewModel.loadAllAnchors() }
    }
}
