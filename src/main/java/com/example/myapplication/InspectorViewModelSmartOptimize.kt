/*
 * Runs the smart coordinate optimization for one line and direction as a suspend extension on
 * InspectorViewModel. It loads the stored mileage points and drops out-of-range ones, then passes
 * them through deduplication, monotonic smoothing, anchor-based Hermite spline calibration, GPS
 * drift snapping and optional parametric smoothing in CoordinateOptimizer. Before each stage it
 * switches to the Main dispatcher to update progress state. Results reach the caller through the
 * Ref holders, and the rebuilt points replace the line's non-anchor rows under dbMutex before
 * anchor mileages are written back in a second locked block.
 */
package com.example.myapplication

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * 智能坐标自动优化 — 在后台执行 [InspectorViewModel] 的 doSmartOptimize 流程。
 */
internal suspend fun InspectorViewModel.runSmartOptimize(
    lineName: String,
    direction: String,
    hasDrift: Ref.BooleanRef,
    driftCount: Ref.IntRef,
    isAdvanced: Boolean,
    diagnostic: Ref.ObjectRef<CoordinateOptimizer.LibraryDiagnostic?>,
    isEn: Boolean,
    context: Context
) {
    // A null database or DAO ends the run after reloading anchors on Main, and the Ref outputs are
    // left untouched.
    val storedRefs = database?.detectionDao()?.getPointsByLine(lineName, direction) ?: run {
        withContext(Dispatchers.Main) { loadAllAnchors() }
        return
    }
    if (storedRefs.isEmpty()) {
        withContext(Dispatchers.Main) { clearOptimizingState(this@runSmartOptimize) }
        return
    }
    // 过滤异常公里标数据
    val rawRefs = storedRefs.filter { r ->
        val inRange = r.mileageValue >= -1.0 && r.mileageValue <= 200.0
        // A missing calibrated mileage does not reject a point; only a present value outside
        // -1..200 does, so mileage 150 with calibrated 250 is filtered out.
        val calInRange = r.calibratedMileage?.let { it >= -1.0 && it <= 200.0 } ?: true
        inRange && calInRange
    }
    val filtered = storedRefs.size - rawRefs.size
    if (filtered > 0) Log.w("doSmartOptimize", "Filtered out $filtered abnormal points (mileage out of -1..200)")
    withContext(Dispatchers.Main) { setAnchorIdentifyingState(this@runSmartOptimize, isEn) }

    // Anchors come from the filtered list, so an anchor with out-of-range mileage neither
    // calibrates the spline nor is re-inserted.
    val anchors = rawRefs.filter { it.isAnchor }
    val mappingPoints = rawRefs.map {
        // Calibrated mileage takes precedence over raw mileage when present.
        val distFromStart = it.calibratedMileage ?: it.mileageValue
        MappingPoint(it.latitude, it.longitude, distFromStart, it.features, true, it.id, it.isAnchor)
    }

    withContext(Dispatchers.Main) { setDeduplicatingState(this@runSmartOptimize, isEn) }
    val deduplicated = CoordinateOptimizer.deduplicateByDistance(mappingPoints, 0.5, -1.0)

    withContext(Dispatchers.Main) { setSmoothingState(this@runSmartOptimize, isEn) }
    val monotonicPoints = CoordinateOptimizer.smoothMonotonicity(deduplicated)

    withContext(Dispatchers.Main) { setSplineCalibrationState(this@runSmartOptimize, isEn) }
    // 至少两个锚点才做样条校准，否则沿用原有里程
    val calibratedPoints = if (anchors.size >= 2) {
        // The result is read by index alongside monotonicPoints below, so it must hold one value
        // per point in the same order.
        CoordinateOptimizer.hermiteSplineCalibrate(monotonicPoints, anchors)
    } else {
        monotonicPoints.map { it.distFromStart }
    }

    // Each point keeps its coordinates and takes the calibrated mileage at its own index.
    var finalPoints = monotonicPoints.mapIndexed { i, p -> p.copy(distFromStart = calibratedPoints[i]) }

    withContext(Dispatchers.Main) { setGpsDriftState(this@runSmartOptimize, isEn) }

    // GPS 漂移检测：多次采集(≥10)且有锚点时，把漂移段附近的非锚点吸附到里程最接近的锚点
    val maxConsecutive = rawRefs.maxOfOrNull { it.runCount } ?: 1
    // Drift is found on finalPoints, so its indices are finalPoints' own.
    val driftSegments = CoordinateOptimizer.detectGpsDriftSegments(finalPoints.map { MileageReference(lineName = lineName,
        latitude = it.lat, longitude = it.lng, mileageValue = it.distFromStart, mileageText = "") })
    // The drift flags are set for the caller even when the snapping below is skipped.
    hasDrift.element = driftSegments.isNotEmpty()
    driftCount.element = driftSegments.size
    // Snapping needs some point with runCount of at least 10, at least one drift segment and at
    // least one anchor.
    if (maxConsecutive >= 10 && hasDrift.element && anchors.isNotEmpty()) {
        finalPoints = finalPoints.mapIndexed { i, p ->
            val cal = calibratedPoints[i]
            // A point counts as near drift when any segment index lies within two positions of it,
            // so index 7 matches a segment at 5 through 9.
            val nearDrift = driftSegments.any { it in (i - 2)..(i + 2) }
            if (nearDrift && !p.isAnchor) {
                // The point's calibrated mileage is compared with each anchor's calibrated-or-raw
                // mileage, and the point moves onto the closest anchor's coordinates while its
                // mileage stays the same.
                val nearest = anchors.minByOrNull { abs((it.calibratedMileage ?: it.mileageValue) - cal) }
                if (nearest != null) p.copy(lat = nearest.latitude, lng = nearest.longitude) else p
            } else {
                p
            }
        }
    }

    if (isAdvanced) {
        val maxRuns = rawRefs.maxOfOrNull { it.runCount } ?: 1
        if (maxRuns >= 10) {
            // 参数样条平滑坐标，里程保持不变
            val asRefs = finalPoints.map { p ->
                MileageReference(
                    lineName = lineName,
                    lineDirection = direction,
                    latitude = p.lat,
                    longitude = p.lng,
                    mileageValue = p.distFromStart,
                    mileageText = "",
                    features = p.features,
                    isAnchor = p.isAnchor
                )
            }
            // The smoothed list is mapped back by index, so it must match asRefs in count and
            // order.
            val smoothed = CoordinateOptimizer.parametricSplineSmooth(asRefs, driftSegments)
            finalPoints = smoothed.mapIndexed { i, r -> finalPoints[i].copy(lat = r.latitude, lng = r.longitude) }
        } else {
            withContext(Dispatchers.Main) {
                // With fewer than 10 runs only a toast is shown, and the points continue
                // unsmoothed.
                Toast.makeText(
                    context,
                    if (isEn) "Advanced smoothing needs at least 10 runs" else "高级平滑需要至少 10 次采集",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    withContext(Dispatchers.Main) { WritingDatabaseStatus(this@runSmartOptimize, isEn).run() }

    // 生成新库点：公里标取坐标最近的原始点，校准里程取计算结果
    val finalRefs = finalPoints.map { p ->
        val nearest = rawRefs.minByOrNull { CoordinateOptimizer.calculateDistance(p.lat, p.lng, it.latitude, it.longitude) }
        // The displayed mileage comes from the geographically nearest stored point, while
        // calibratedMileage keeps the computed value.
        val newMileage = nearest?.mileageValue ?: p.distFromStart
        MileageReference(
            lineName = lineName,
            lineDirection = direction,
            latitude = p.lat,
            longitude = p.lng,
            mileageValue = newMileage,
            mileageText = MileageUtils.formatMileage(newMileage),
            features = p.features,
            isAnchor = p.isAnchor,
            calibratedMileage = p.distFromStart
        )
    }

    // New points within 2.0 of a same-direction anchor are dropped, because the original anchors
    // are inserted alongside them and would otherwise appear twice.
    val finalRefsFiltered =
        finalRefs.filter { np -> !anchors.any { a -> a.lineDirection == np.lineDirection && CoordinateOptimizer.calculateDistance(np.latitude, np.longitude, a.latitude, a.longitude) < 2.0 } }
    // The diagnostic is computed before the database write, over the same points that are about to
    // be inserted.
    diagnostic.element = CoordinateOptimizer.diagnoseLibrary(finalRefsFiltered + anchors)
    dbMutex.withLock {
        // 仅替换非锚点点
        val unified = anchors + finalRefsFiltered
        val dao = database?.detectionDao()

        if (dao != null) {
            val first = unified.firstOrNull { it.lineName.isNotBlank() }
            // Only non-anchor rows are deleted, keyed by the first point with a non-blank line
            // name. Because anchors are inserted again, the insert relies on how the DAO handles
            // existing rows.
            if (first != null) dao.deleteNonAnchorPointsByLine(first.lineName, first.lineDirection)
            // 分批插入，每批后让出 CPU 时间片
            unified.chunked(1000).forEach { chunk ->
                dao.insertMileageRefs(chunk)
                // Inserts go in batches of 1000, with a 5 ms pause and a yield after each batch.
                delay(5)
                yield()
            }
        }
    }

    // 锚点公里标回写: 持锁把锚点的公里标写回数据库
    dbMutex.withLock {
        // This second lock acquisition lets other dbMutex holders run between the replacement and
        // the write-back. Only anchors with a positive id are updated.
        val dao = database?.detectionDao()
        if (dao != null) {
            anchors.forEach { a ->
                if (a.id > 0) dao.setAnchorPointWithMileage(a.id, a.mileageValue)
            }
        }
    }
}
