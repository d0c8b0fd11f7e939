/*
 * Works out the displayed mileage for one location fix and records mapping points as the vehicle
 * moves. Reference points near the fix are cached and reloaded on the IO dispatcher, then filtered
 * by distance and by how well their mileage agrees with the physical mileage. A weighted mileage
 * is computed from up to two references and blended with the physical value. The function also
 * adds mapping points to a buffer, records drift after GPS recovery and publishes the result into
 * _serviceState.
 */
package com.example.myapplication

import android.location.Location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// 核心位置定位流水线
suspend fun InspectorService.processLocationUpdate(
    loc: Location, currentTime: Long, smoothedSpeed: Float, physicalMVal: Double,
    state: InspectorState, isInitialFix: Boolean, displacementDist: Double
) {
    // Saved before snapping overwrites lastValidMileage, so the GPS-recovery drift below is
    // measured against the pre-fix value.
    val mileageBeforeFix = lastValidMileage
    // The finally block clears isDbSearching even if a lookup or update throws.
    try {
        // 航向变化检测
        if (loc.hasBearing()) {
            val timeDeltaSec = (currentTime - lastBearingTime) / 1000f
            if (timeDeltaSec >= 0.5f) {
                // The turn rate is divided by 0.1 and capped at 1. For example, 0.05 degrees over
                // 1 s gives 0.5, and anything from 0.1 degrees per second upward gives 1. No score
                // is computed until a previous bearing time exists.
                if (lastBearingTime > 0) bearingScore = min(abs(normalizeAngle(loc.bearing - lastBearing)) / timeDeltaSec / 0.1f, 1f)
            }
            lastBearing = loc.bearing
            lastBearingTime = currentTime
        }

        // At smoothedSpeed 15 the limit is 30. Below 10 it stays at the floor of 20.
        val maxAllowedSnapDist = max(20.0, smoothedSpeed.toDouble() * 2.0)
        // If no cache position has been stored yet, the distance becomes MAX_VALUE, which forces a
        // reload.
        val distMoved = if (lastCacheLat == 0.0) Double.MAX_VALUE else MileageUtils.calculateDistance(lastCacheLat, lastCacheLng, loc.latitude, loc.longitude)

        var nearestPointList = cachedNearestPoints
        // The cache is reused only if it is non-empty, younger than 5000 ms and the fix has moved
        // less than the snap limit.
        val isCacheValid = nearestPointList.isNotEmpty() && (currentTime - lastCacheTime) < 5000 && distMoved < maxAllowedSnapDist

        if (!isCacheValid) {
            nearestPointList = withContext(Dispatchers.IO) { nearestMileageReferences(this@processLocationUpdate, loc, state) }
            cachedNearestPoints = nearestPointList
            lastCacheTime = currentTime
            lastCacheLat = loc.latitude
            lastCacheLng = loc.longitude
        }

        var finalMileage = physicalMVal
        var finalFeatures = state.currentFeatures
        var finalLineName = state.lineName

        // Unknown lines and physical mileage outside (0, 200] skip the mileage-agreement gate and
        // take the algorithm's mileage directly.
        val isUnknownOrInvalidLine = finalLineName.contains("未识别") || finalLineName.contains("新采集") || physicalMVal <= 0.0 || physicalMVal > 200.0

        if (nearestPointList.isEmpty()) {
            // With no references, only an initial fix during mapping starts from
            // mappingStartMileage. Otherwise the physical value is kept.
            if (isInitialFix && state.isMapping) finalMileage = state.mappingStartMileage
        } else {
            // Only references closer than 600 are considered.
            val withinDistanceList = nearestPointList.filter { MileageUtils.calculateDistance(loc.latitude, loc.longitude, it.latitude, it.longitude) < 600.0 }

            val validRoutes = if (isUnknownOrInvalidLine) {
                withinDistanceList // 在未定线路状态下无条件放行,强行容纳!
            } else {
                // 慢速时放宽里程偏差阈值
                val maxMileageMismatch = if (smoothedSpeed < 2f) 5.0 else 2.0

                // 门禁审查：仅保留那些与物理里程相差在阈值以内的推荐线路
                val strictlyValidRoutes = withinDistanceList.filter { abs((it.calibratedMileage ?: it.mileageValue) - physicalMVal) < maxMileageMismatch }

                // A strict match, or having nothing nearby, resets the mismatch streak. An empty
                // strict list is then passed on unchanged.
                if (strictlyValidRoutes.isNotEmpty() || withinDistanceList.isEmpty()) {
                    mismatchCount.set(0)
                    strictlyValidRoutes
                } else {
                    mismatchCount.incrementAndGet()

                    // On the sixth consecutive mismatch, the gate gives way. It uses nearby
                    // references whose mileage lies in -1..200, or all nearby ones if none do.
                    if (mismatchCount.get() > 5) {
                        mismatchCount.set(0)
                        val inRangeRoutes = withinDistanceList.filter { val cm = it.calibratedMileage ?: it.mileageValue; cm in -1.0..200.0 }
                        if (inRangeRoutes.isNotEmpty()) inRangeRoutes else withinDistanceList
                    } else {
                        // 连续不匹配未超过 5 次时，暂时拦截周边线路
                        emptyList()
                    }
                }
            }

            // At most two references feed the calculation. Null skips snapping and, for a known
            // line with nearby references, posts a mismatch diagnostic.
            val matchedRefs = if (validRoutes.isNotEmpty()) validRoutes.take(2) else {
                if (!isUnknownOrInvalidLine && withinDistanceList.isNotEmpty()) {
                    val msg = if (state.isEnglish) "Route Mismatch" else "线路里程不匹配"
                    _serviceState.update { it.copy(diagnosticMsg = msg) }
                }
                null
            }

            // A successful match clears earlier mismatch or missing-data diagnostics.
            matchedRefs?.let { refs ->
                if (_serviceState.value.diagnosticMsg.contains("匹配") || _serviceState.value.diagnosticMsg.contains("缺失") || _serviceState.value.diagnosticMsg.contains("Mismatch")) _serviceState.update { it.copy(diagnosticMsg = "") }
                val weightedAlgoMileage = MileageUtils.calculateMileageValue(loc.latitude, loc.longitude, refs, this@processLocationUpdate.lastValidMileage)
                val physicalError = abs(weightedAlgoMileage - physicalMVal)

                // The closer the computed mileage is to the physical mileage, the more weight it
                // gets.
                val physicalFactor = when {
                    isUnknownOrInvalidLine -> 1.0
                    physicalError <= 0.05 -> 0.8
                    physicalError <= 0.2 -> 0.5
                    else -> 0.3
                }

                // For example, physical 10.0 and computed 10.1 give an error of 0.1, a factor of
                // 0.5 and a result of 10.05.
                finalMileage = if (isInitialFix || isUnknownOrInvalidLine) weightedAlgoMileage else physicalMVal + physicalFactor * (weightedAlgoMileage - physicalMVal)
                val snappedLineName = refs.first().lineName
                if (finalLineName != snappedLineName) {
                    finalLineName = snappedLineName
                }
                // Features are looked up for the snapped line at the blended mileage.
                finalFeatures = withContext(Dispatchers.IO) { featureNamesNearMileage(this@processLocationUpdate, finalLineName, state, finalMileage) }
                _serviceState.update { it.copy(mileageValue = finalMileage, currentMileage = MileageUtils.formatMileage(finalMileage), lineName = finalLineName, currentFeatures = finalFeatures) }
                this@processLocationUpdate.lastValidMileage = finalMileage
            }
        }

        // Mapping points are taken only from fixes with accuracy of 60 or better and speed above
        // 0.1.
        if (isMappingActive && loc.accuracy <= 60f && loc.speed > 0.1f) {
            val lastPt = withContext(Dispatchers.IO) { lastTemporaryPoint(this@processLocationUpdate) }
            val lastDist = lastPt?.distFromStart ?: 0.0

            val minDistThreshold = if (smoothedSpeed < 10f) 1.0 else 2.5

            // The new total must exceed the last stored point's distance by the threshold.
            // Otherwise this displacement is not added to mappingTotalDist.
            if (mappingTotalDist + displacementDist - lastDist >= minDistThreshold) {
                mappingTotalDist += displacementDist
                val p = TemporaryMappingPoint(lat = loc.latitude, lng = loc.longitude, distFromStart = mappingTotalDist, features = "", timestamp = System.currentTimeMillis(), isAnchor = false, lineDirection = state.lineDirection)
                // The buffer is flushed through saveMappingBatch once it reaches 50 points, while
                // still holding the lock.
                synchronized(mappingBuffer) { mappingBuffer.add(p); mappingPointsCounter.incrementAndGet(); if (mappingBuffer.size >= 50) saveMappingBatch() }
            }
        }

        // GPS 恢复校准：如果之前丢了信号，现在恢复了，计算并记录里程漂移
        if ((isGpsLost || gpsRecoveryPending)&& mileageBeforeFix > 0.0) {
            // Drift is measured against the dead-reckoned mileage held before this fix.
            val calculatedDrift = finalMileage - mileageBeforeFix

            // 记录这段空白期的时间范围和漂移量
            pendingCalibrations.add(Triple(gpsLostStartTime, currentTime, calculatedDrift))

            // 重置状态，继续基于校准后的准确里程工作
            this@processLocationUpdate.lastValidMileage = finalMileage
            // Clearing both flags means the drift is recorded once per outage. For example, 5.0
            // before and 5.3 now records a drift of 0.3.
            isGpsLost = false
            gpsRecoveryPending = false
            tunnelEntryLat = 0.0
            tunnelEntryLng = 0.0
        }

        // The final publish runs on every path, including when no references matched.
        adjustLocationStrategy()
        _serviceState.update {
            it.copy(
                mileageValue = finalMileage,
                currentMileage = MileageUtils.formatMileage(finalMileage),
                lineName = finalLineName,
                currentFeatures = finalFeatures,
                mappingPointCount = mappingPointsCounter.get(),
                mappingTotalDist = mappingTotalDist
            )
        }
        // lastValidMileage follows finalMileage even when no snapping happened.
        this@processLocationUpdate.lastValidMileage = finalMileage
    } finally { isDbSearching.set(false) }
}
