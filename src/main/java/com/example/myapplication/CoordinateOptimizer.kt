/*
 * Holds stateless routines that clean, recalibrate, merge and score GPS points indexed by line
 * mileage. Two helpers carry most of the work. interpolateRef reads a position at any mileage from
 * a mileage-sorted run, and calculateDistance gives the haversine distance in metres.
 * multiRunFusionIncremental splits the old library at its anchors, realigns each segment's new
 * mileages with segmentICPAlign, then pulls old coordinates toward the new run with
 * segmentEWMAFusion. With fewer than two anchors it falls back to multiRunFusion's grid rebuild.
 * diagnoseLibrary and detectGpsDriftSegments both judge quality by the ratio of straight-line
 * distance to mileage gap, with mileageValue converted to metres by ×1000.
 */
package com.example.myapplication

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * 坐标库优化算法集合：单调性平滑、Hermite 样条校准、多行程融合、坐标库诊断等。
 */
object CoordinateOptimizer {

    /**
     * Thins each lineDirection group on its own. Every point is compared only with the last point
     * kept in its group, so a dropped point never becomes the reference. Anchors are always kept;
     * points with features survive unless the jump check rejects them.
     */
    fun deduplicateByDistance(points: List<MappingPoint>, minDistanceMeter: Double = 1.0, maxJumpMeter: Double = -1.0): List<MappingPoint> {
        // Fewer than two points come back as the same list, unsorted.
        if (points.size < 2) return points
        
        // groupBy keeps input order inside each group, so "last kept" means the nearest earlier
        // kept point in input order.
        val groupedByDir = points.groupBy { it.lineDirection }
        val result = mutableListOf<MappingPoint>()
        
        for ((_, dirPoints) in groupedByDir) {
            if (dirPoints.isEmpty()) continue
            val cleaned = mutableListOf<MappingPoint>()
            cleaned.add(dirPoints.first())
            
            for (i in 1 until dirPoints.size) {
                val last = cleaned.last()
                val current = dirPoints[i]
                
                val dist = calculateDistance(last.lat, last.lng, current.lat, current.lng)
                
                // A non-positive maxJumpMeter (default -1.0) turns the jump check off. Otherwise a
                // skipped point leaves the reference unchanged, and the next point is measured
                // against the same kept point.
                if (maxJumpMeter > 0 && !current.isAnchor && dist > maxJumpMeter) {
                    continue
                }
                
                val isDuplicate = dist < 0.3 && !current.isAnchor && current.features.isEmpty()
                val tooClose = dist < minDistanceMeter && !current.isAnchor && current.features.isEmpty()
                val isFarEnough = dist >= 2.0
                
                // For featureless non-anchor points this reduces to dist ≥ 0.3 m and (dist ≥ 2.0 m
                // or dist ≥ minDistanceMeter). With the default 1.0, a point 0.8 m away is dropped
                // and one 1.2 m away kept. With 5.0, a point 2.5 m away is still kept.
                if (!isDuplicate && (isFarEnough || current.isAnchor || current.features.isNotEmpty() || !tooClose)) {
                    cleaned.add(current)
                }
            }
            result.addAll(cleaned)
        }
        
        // Groups are merged and re-sorted by distFromStart, with timestamp breaking ties, so
        // directions interleave in the output.
        return result.sortedWith(compareBy({ it.distFromStart }, { it.timestamp }))
    }

    /**
     * Stage 1: 保证累计里程全局单调
     *
     * 策略：仅修正违反单调性的点（将其设为前一点 ±1e-6），
     * 里程相等的点不视为违规——避免把停车/信号等待等“里程不变”的合理数据扭成非自然线性数列。
     */
    fun smoothMonotonicity(points: List<MappingPoint>): List<MappingPoint> {
        // With fewer than three points there is no interior point to adjust.
        if (points.size < 3) return points

        // Heuristic: if the first 100 points never advance in mileage, leave the data untouched
        val mileageAdvances = points.asSequence()
            .take(100)
            .map { it.distFromStart }
            .distinct()
            .count() > 1
        
        // Applies only above 10 points. A shorter all-equal list reaches the loop, where equal
        // values never count as violations, so it comes back unchanged anyway.
        if (!mileageAdvances && points.size > 10) {
            return points
        }

        val result = points.toMutableList()
        // Direction is taken from the first and last points only; a tie counts as ascending.
        val isAscending = (points.last().distFromStart - points.first().distFromStart) >= 0
        
        // The first and last points are never changed. Each replacement happens in place, so the
        // next point is compared with the adjusted value: 10, 12, 11, 11.5, 13 becomes 10, 12,
        // 12.000001, 12.000002, 13.
        for (i in 1 until result.size - 1) {
            val prev = result[i - 1].distFromStart
            val curr = result[i].distFromStart
            val violates = if (isAscending) curr < prev else curr > prev
            
            if (violates) {
                val adjusted = prev + (if (isAscending) 1e-6 else -1e-6)
                result[i] = result[i].copy(distFromStart = adjusted)
            }
        }
        return result
    }

    /**
     * Stage 2: 账本预校准 (Hermite Cubic Spline)
     */
    fun hermiteSplineCalibrate(
        points: List<MappingPoint>,
        anchorRefs: List<MileageReference>
    ): List<Double> {
        if (points.isEmpty()) return emptyList()
        // The result has one value per point, in input order. With fewer than two anchors the
        // mileages pass through unchanged.
        if (anchorRefs.size < 2) return points.map { it.distFromStart }

        // Each knot maps a raw mileageValue to its calibratedMileage, falling back to the raw
        // value. An uncalibrated anchor therefore pins the curve to identity at that mileage.
        val knots = anchorRefs
            .map { it.mileageValue to (it.calibratedMileage ?: it.mileageValue) }
            .sortedBy { it.first }

        val k = knots.size
        val derivatives = DoubleArray(k)

        // End slopes are one-sided differences. An interior slope averages the two neighbouring
        // secant slopes, each weighted by the other interval's length, so the shorter interval
        // dominates. A zero-length interval gives 0. Every slope is then clamped to [-2, 2].
        for (i in 0 until k) {
            val slope = when {
                // The knots are sorted, so the width is never negative. A duplicate mileage gives
                // width 0, which is raised to 1e-6; the huge slope that results is cut to ±2 by
                // the clamp.
                i == 0 -> (knots[1].second - knots[0].second) /
                          (knots[1].first - knots[0].first).coerceAtLeast(1e-6)
                i == k - 1 -> (knots[i].second - knots[i - 1].second) /
                              (knots[i].first - knots[i - 1].first).coerceAtLeast(1e-6)
                else -> {
                    val dPrev = (knots[i].second - knots[i - 1].second)
                    val dNext = (knots[i + 1].second - knots[i].second)
                    val hPrev = (knots[i].first - knots[i - 1].first)
                    val hNext = (knots[i + 1].first - knots[i].first)
                    if (hPrev > 0 && hNext > 0) {
                        (dPrev / hPrev * hNext + dNext / hNext * hPrev) / (hPrev + hNext)
                    } else 0.0
                }
            }
            derivatives[i] = slope.coerceIn(-2.0, 2.0)
        }

        val result = mutableListOf<Double>()
        for (pt in points) {
            val m = pt.distFromStart
            // The search finds the first knot strictly above m. A point exactly on a knot
            // therefore falls in the segment starting at that knot, where t = 0 returns that
            // knot's calibrated value.
            val segIdx = knots.indexOfFirst { it.first > m }
            
            val newMile = when {
                // Past the last knot, the value is extrapolated along the last slope and capped at
                // 2.0 above the last calibrated value, with no floor. The case below the first
                // knot only has a floor, 2.0 under it.
                segIdx == -1 -> {
                    val last = knots.last()
                    (last.second + derivatives.last() * (m - last.first)).coerceAtMost(last.second + 2.0)
                }
                segIdx == 0 -> {
                    val first = knots.first()
                    (first.second + derivatives.first() * (m - first.first)).coerceAtLeast(first.second - 2.0)
                }
                else -> {
                    val idxPrev = segIdx - 1
                    val p1 = knots[idxPrev]
                    val p2 = knots[segIdx]
                    val h = (p2.first - p1.first)
                    
                    // h is never negative here because the knots are sorted; gaps over 20 units
                    // use a straight chord.
                    if (Math.abs(h) > 20.0) {
                        val t = (m - p1.first) / h
                        p1.second + (p2.second - p1.second) * t
                    } else {
                        // Example: knots (0,0) and (10,10.5) both get slope 1.05. For m = 5, t =
                        // 0.5, so h00 = 0.5, h10 = 1.25, h01 = 0.5, h11 = -1.25, giving 5.25,
                        // which equals the chord.
                        val m0 = derivatives[idxPrev]
                        val m1 = derivatives[segIdx]
                        val safeH = h.coerceAtLeast(1e-6)
                        val t = ((m - p1.first) / safeH).coerceIn(0.0, 1.0)
                        val t2 = t * t
                        val t3 = t2 * t
                        
                        val h00 = 2 * t3 - 3 * t2 + 1
                        val h10 = (t3 - 2 * t2 + t) * safeH
                        val h01 = -2 * t3 + 3 * t2
                        val h11 = (t3 - t2) * safeH
                        
                        h00 * p1.second + h10 * m0 + h01 * p2.second + h11 * m1
                    }
                }
            }
            result.add(newMile)
        }

        return result
    }

    /**
     * 多行程坐标融合 - 增量模式
     *
     * 在已有坐标库基础上融合新行程，按已有锚点分段，只处理"新数据里程域"与"老数据里程域"重叠的区域。
     * 重叠区域按 Age-Aware EWMA 做坐标融合；老数据在新行程未覆盖的区段保留。
     *
     * @param existingRefs 老数据（全部坐标点，按 mileageValue 排序）
     * @param newRun 新批次坐标点
     * @param onOffsetWarn 可选回调：若检测到全局位移超阈值，询问用户是否继续融合。
     *   返回 true 继续，false 停止。null 表示自动继续。
     * @return 融合后的坐标列表（锚点 + 老数据未被覆盖的部分 + 重叠融合区）
     */
    suspend fun multiRunFusionIncremental(
        existingRefs: List<MileageReference>,
        newRun: List<MileageReference>,
        onOffsetWarn: (suspend (offsetMeters: Double) -> Boolean)? = null
    ): List<MileageReference> {
        // Segment boundaries come only from existingRefs. Anchors in newRun are never boundaries,
        // and the non-anchor filters below also keep them out of fusion.
        val anchors = existingRefs.filter { it.isAnchor }.sortedBy { it.mileageValue }
        if (anchors.size < 2) {
            // Both lists are rebuilt as two runs, keeping the zero or one anchor found.
            return multiRunFusion(listOf(existingRefs, newRun), anchors)
        }

        // 全局位移检测——完全独立的两套数据
        val offsetMeters = detectGlobalOffset(existingRefs, newRun)
        // The offset is a median in metres. A null offset (too little data or no overlap) or one
        // up to 100 m skips the prompt, as does a missing callback. A refused prompt returns a
        // copy of existingRefs unchanged.
        if (offsetMeters != null && offsetMeters > 100) {
            if (onOffsetWarn != null) {
                val shouldContinue = onOffsetWarn(offsetMeters)
                if (!shouldContinue) return existingRefs.toList()
            }
        }

        // 按锚点分段
        val result = mutableListOf<MileageReference>()
        result.addAll(anchors) // 锚点直接保留

        // Each segment is closed at both ends. A non-anchor point lying exactly on an interior
        // anchor's mileage therefore falls in both neighbouring segments.
        for (segIdx in 0 until anchors.size - 1) {
            val segStart = anchors[segIdx].mileageValue
            val segEnd = anchors[segIdx + 1].mileageValue

            val segExisting = existingRefs.filter { !it.isAnchor && it.mileageValue >= segStart && it.mileageValue <= segEnd }
            val segNew = newRun.filter { !it.isAnchor && it.mileageValue >= segStart && it.mileageValue <= segEnd }

            // Segments with no new points keep their old points as they are.
            if (segNew.isEmpty()) {
                result.addAll(segExisting)
                continue
            }

            // Segment half ICP
            val alignedNew = segmentICPAlign(
                anchors[segIdx], anchors[segIdx + 1],
                segExisting, segNew
            )

            // Segment half EWMA (its interpolation needs the new points sorted by mileage)
            val fused = segmentEWMAFusion(
                segExisting, alignedNew.sortedBy { it.mileageValue }, segExisting.maxOfOrNull { it.runCount } ?: 1
            )
            // Only segExisting points come out of a segment, moved toward the new run. New points
            // are never added themselves, so a segment with new but no old points contributes
            // nothing. All fused points get the segment's highest runCount plus one.
            result.addAll(fused)
        }

        // 保留锚点范围外 ±2.0 以内的老数据
        val anchorStart = anchors.first().mileageValue
        val anchorEnd = anchors.last().mileageValue
        // Old non-anchor points within 2.0 mileage units outside the anchor span are kept. Points
        // farther out are dropped, as is every newRun point outside the span.
        result.addAll(existingRefs.filter { ref ->
            !ref.isAnchor && !(ref.mileageValue >= anchorStart && ref.mileageValue <= anchorEnd) &&
            ref.mileageValue >= anchorStart - 2.0 && ref.mileageValue <= anchorEnd + 2.0
        })

        // Sorting comes first, so among points whose coordinates match to six decimals the lowest
        // mileage survives. Locale.US keeps a dot separator in the key.
        return result.sortedBy { it.mileageValue }.distinctBy { String.format(Locale.US, "%.6f,%.6f", it.latitude, it.longitude) }
    }

    /** Segment half: ICP-style alignment using paired nearest points */
    private fun segmentICPAlign(
        aL: MileageReference, aR: MileageReference,
        existing: List<MileageReference>, newRun: List<MileageReference>
    ): List<MileageReference> {
        // With no old points or fewer than five new ones, the new run is returned unaligned.
        if (existing.isEmpty() || newRun.size < 5) return newRun

        // Match pairs: for each new point, find nearest existing point
        val pairs = mutableListOf<Pair<Double, Double>>()
        // Both anchor mileages enter as fixed pairs (x = y), pulling the fit toward identity at
        // the segment ends.
        pairs.add(aL.mileageValue to aL.mileageValue)
        pairs.add(aR.mileageValue to aR.mileageValue)

        // Each new point is matched to its nearest old point by a linear scan, so the cost is new
        // × old distance calls. A match is accepted only within 15 m.
        for (n in newRun) {
            val nearest = existing.minByOrNull {
                calculateDistance(n.latitude, n.longitude, it.latitude, it.longitude)
            }
            if (nearest != null && calculateDistance(n.latitude, n.longitude, nearest.latitude, nearest.longitude) < 15.0) {
                pairs.add(nearest.mileageValue to n.mileageValue)
            }
        }
        // The two anchor pairs are always present, so this needs at least two accepted matches.
        if (pairs.size < 4) return newRun

        // Least squares: existReferenceMileage = α * newMileage + β
        val n = pairs.size.toDouble()
        val sumY = pairs.sumOf { it.second }
        val sumX = pairs.sumOf { it.first }
        val meanY = sumY / n
        val meanX = sumX / n

        var ssXY = 0.0
        var ssXX = 0.0
        // This is a least-squares fit of old mileage (x) on new mileage (y). ssXX holds the spread
        // of y despite its name. When every y is equal, α falls back to 1 and β becomes a plain
        // mean shift.
        for ((x, y) in pairs) {
            ssXY += (y - meanY) * (x - meanX)
            ssXX += (y - meanY).pow(2.0)
        }
        val α = if (Math.abs(ssXX) > 1e-9) ssXY / ssXX else 1.0
        val β = meanX - α * meanY

        // Example: with α = 1 and β = 0.002, new mileage 10.100 becomes 10.102. The result is
        // clamped 1e-4 inside both anchors, and mileageText and calibratedMileage are rewritten to
        // match.
        return newRun.map { np ->
            val corrected = (α * np.mileageValue + β).coerceIn(aL.mileageValue + 1e-4, aR.mileageValue - 1e-4)
            np.copy(
                mileageValue = corrected,
                mileageText = MileageUtils.formatMileage(corrected),
                calibratedMileage = corrected
            )
        }
    }

    /** Segment half: EWMA vector average */
    private fun segmentEWMAFusion(
        existing: List<MileageReference>,
        newRun: List<MileageReference>,
        existingRunCount: Int
    ): List<MileageReference> {
        // The weight given to the new run is 1/(runCount+1), clamped. Examples: runCount 1 gives
        // 0.5, cut to 0.4; runCount 4 gives 0.2; runCount 30 gives about 0.032, raised to 0.05.
        val α = (1.0 / (existingRunCount + 1.0)).coerceIn(0.05, 0.4)
        return existing.map { ref ->
            if (ref.isAnchor) return@map ref
            // newRun must be sorted by mileage. A bracketing gap over 0.5 gives null, leaving the
            // point and its runCount untouched. Old points beyond newRun's range are pulled toward
            // newRun's nearest end point.
            val npMatch = interpolateRef(newRun, ref.mileageValue) ?: return@map ref
            ref.copy(
                latitude = ref.latitude * (1.0 - α) + npMatch.lat * α,
                longitude = ref.longitude * (1.0 - α) + npMatch.lng * α,
                features = (ref.features.split(";") + npMatch.features.split(";"))
                    .filter { it.isNotEmpty() }.distinct().joinToString(";"),
                runCount = existingRunCount + 1
            )
        }
    }

    /**
     * 多行程坐标融合 - 全量重建模式
     *
     * 所有行程在统一里程网格上插值 + 均值融合，重建一个全新的统一坐标库。
     * 增量融合锚点不足 2 个时也回退到此模式。
     */
    fun multiRunFusion(runs: List<List<MileageReference>>, existingAnchors: List<MileageReference> = emptyList()): List<MileageReference> {
        if (runs.isEmpty()) return emptyList()
        // A single run without anchors is returned as given, neither sorted nor re-gridded.
        if (runs.size == 1 && existingAnchors.isEmpty()) return runs.first()

        // The grid holds every distinct mileage from any run plus the anchor mileages, so the
        // output has at most that many points.
        val allMileages = runs.asSequence().flatMap { it.map { ref -> ref.mileageValue } }
            .plus(existingAnchors.map { it.mileageValue })
            .distinct().sorted().toList()
        if (allMileages.isEmpty()) return emptyList()

        // interpolateRef scans linearly, so this costs about runs × grid × run length.
        val matchedRuns = runs.map { run ->
            val sorted = run.sortedBy { it.mileageValue }
            allMileages.map { tm -> tm to interpolateRef(sorted, tm) }
        }

        val resultList = mutableListOf<MileageReference>()

        for ((idx, tm) in allMileages.withIndex()) {
            val existing = existingAnchors.minByOrNull { Math.abs(it.mileageValue - tm) }
            // An anchor within 0.05 of a grid mileage replaces the fused point, keeping the
            // anchor's own coordinates and mileage. Several nearby grid mileages each emit a copy
            // of it.
            if (existing != null && Math.abs(existing.mileageValue - tm) < 0.05) {
                resultList.add(existing.copy(runCount = runs.size))
                continue
            }

            // Runs whose interpolation is null (bracketing gap over 0.5) are left out. A grid
            // mileage with none left is dropped. Outside its range, a run contributes its first or
            // last point.
            val runInterps = matchedRuns.mapNotNull { it[idx].second }
            if (runInterps.isEmpty()) continue

            // Latitudes and longitudes are averaged as plain arithmetic means of degrees.
            val avgLat = runInterps.map { it.lat }.average()
            val avgLng = runInterps.map { it.lng }.average()
            // lineName and lineDirection come from the interpolation with the largest latitude.
            val template = runInterps.maxByOrNull { it.lat } ?: continue

            resultList.add(MileageReference(
                lineName = template.lineName,
                lineDirection = template.lineDirection,
                latitude = avgLat,
                longitude = avgLng,
                mileageValue = tm,
                mileageText = MileageUtils.formatMileage(tm),
                features = (runInterps.map { it.features } + (existing?.takeIf { Math.abs(it.mileageValue - tm) < 0.001 }?.features ?: ""))
                    .filter { it.isNotEmpty() }.distinct().joinToString(";"),
                runCount = runs.size,
                isAnchor = runInterps.any { it.isAnchor } || (existing != null && Math.abs(existing.mileageValue - tm) < 0.001),
                calibratedMileage = tm
            ))
        }

        return resultList
    }

    fun detectOutlierRuns(runs: List<List<MileageReference>>): List<Int> {
        // At least three runs are needed, so every run is compared against two or more others.
        if (runs.size < 3) return emptyList()
        val outliers = mutableListOf<Int>()
        val mileages = runs.flatMap { run -> run.map { it.mileageValue } }.distinct().sorted()
        // interpolateRef needs each run sorted by mileage; they are sorted once here.
        val sortedRuns = runs.map { run -> run.sortedBy { it.mileageValue } }
        
        for (runIdx in runs.indices) {
            val run = sortedRuns[runIdx]
            var totalDeviation = 0.0
            var count = 0

            for (tm in mileages) {
                // The list of other runs is rebuilt for every grid mileage; the cost grows with
                // runs² × grid × run length.
                val others = sortedRuns.filterIndexed { i, _ -> i != runIdx }
                val otherMatches = others.mapNotNull { interpolateRef(it, tm) }
                if (otherMatches.isEmpty()) continue
                
                // The reference is a component-wise median, taken separately for latitude and
                // longitude.
                val medLat = otherMatches.map { it.lat }.sorted().let {
                    if (it.size % 2 == 0) (it[it.size / 2 - 1] + it[it.size / 2]) / 2 else it[it.size / 2]
                }
                val medLng = otherMatches.map { it.lng }.sorted().let {
                    if (it.size % 2 == 0) (it[it.size / 2 - 1] + it[it.size / 2]) / 2 else it[it.size / 2]
                }
                
                val thisPt = interpolateRef(run, tm) ?: continue
                totalDeviation += calculateDistance(medLat, medLng, thisPt.lat, thisPt.lng)
                count++
            }

            // A mean deviation over 15 m flags the run. The result holds run indices in ascending
            // order.
            if (count > 0 && totalDeviation / count > 15.0) outliers.add(runIdx)
        }
        return outliers
    }

    /**
     * Carries an interpolated position plus the attributes of whichever source point is nearer.
     */
    private data class RefInterp(val lat: Double, val lng: Double, val features: String, val lineName: String, val lineDirection: String, val isAnchor: Boolean)

    /**
     * The list must be sorted by mileageValue; both neighbour lookups are linear scans.
     */
    private fun interpolateRef(sorted: List<MileageReference>, tm: Double): RefInterp? {
        if (sorted.isEmpty()) return null
        val before = sorted.lastOrNull { it.mileageValue <= tm }
        val after = sorted.firstOrNull { it.mileageValue > tm }
        /**
         * Outside the run's range, the nearest end point is returned however far away it is.
         */
        if (before == null && after != null) return RefInterp(after.latitude, after.longitude, after.features, after.lineName, after.lineDirection, after.isAnchor)
        if (after == null && before != null) return RefInterp(before.latitude, before.longitude, before.features, before.lineName, before.lineDirection, before.isAnchor)
        if (before != null && after != null) {
            // Gaps over 0.5 are not bridged, so holes in a run yield null.
            if (Math.abs(after.mileageValue - before.mileageValue) > 0.5) return null
            val t = if (after.mileageValue - before.mileageValue > 1e-6) (tm - before.mileageValue) / (after.mileageValue - before.mileageValue) else 0.5
            // Example: before 1.0, after 1.2, tm 1.05 gives t = 0.25, with attributes from before
            // (0.05 < 0.15). At the exact midpoint, after wins.
            val snap = if (tm - before.mileageValue < after.mileageValue - tm) before else after
            return RefInterp(before.latitude + (after.latitude - before.latitude) * t, before.longitude + (after.longitude - before.longitude) * t, snap.features, snap.lineName, snap.lineDirection, snap.isAnchor)
        }
        return null
    }

    /**
     * Parametric mapping: constant-velocity smoothing along a downsampled spine.
     * Assumes point index is proportional to physical distance/time.
     */
    fun parametricSplineSmooth(points: List<MileageReference>, badSegments: Set<Int> = emptySet()): List<MileageReference> {
        // Lists under 100 points are returned unchanged.
        if (points.size < 100) return points
        
        val downSampleFactor = 50
        // The spine is indices 0, 50, 100, … plus the last index. The last index appears once even
        // when it is a multiple of 50.
        val spine = points.filterIndexed { i, _ -> i % downSampleFactor == 0 || i == points.size - 1 }
        
        val result = points.mapIndexed { i, ref ->
            if (ref.isAnchor || badSegments.contains(i) || badSegments.contains(i - 1)) {
                ref
            } else {
                // Clamping keeps sIdx + 1 inside the spine for a last index that is a multiple of 50.
                val sIdx = (i / downSampleFactor).coerceIn(0, spine.size - 2)
                val p1 = spine[sIdx]
                val p2 = spine[sIdx + 1]
                
                // t runs from p1 to p2 over the chunk's own length, so the last point maps onto itself.
                val tBase = (i - sIdx * downSampleFactor).toDouble() / minOf(downSampleFactor, points.size - 1 - sIdx * downSampleFactor)
                // This is a quadratic ease-in-out: tBase 0.2 → 0.08, 0.5 → 0.5, 0.8 → 0.92. With
                // 200 points, i = 60 lies between points[50] and points[100] at tBase 0.2. Spine
                // points get tBase 0 and map onto themselves.
                val tEased = if (tBase < 0.5) 2 * tBase * tBase else 1 - (-2 * tBase + 2).pow(2.0) / 2
                
                val latMapped = p1.latitude + (p2.latitude - p1.latitude) * tEased
                val lngMapped = p1.longitude + (p2.longitude - p1.longitude) * tEased
                
                ref.copy(
                    latitude = ref.latitude * 0.15 + latMapped * 0.85,
                    longitude = ref.longitude * 0.15 + lngMapped * 0.85
                )
            }
        }
        return result
    }

    fun detectGlobalOffset(existing: List<MileageReference>, newRun: List<MileageReference>): Double? {
        // Fewer than 10 points on either side gives null.
        if (existing.size < 10 || newRun.size < 10) return null
        val exS = existing.sortedBy { it.mileageValue }
        val ndS = newRun.sortedBy { it.mileageValue }
        val sampleCount = 19
        // Nineteen samples span only the existing range and stop one step short of its end. For a
        // range of 10.0 to 11.9 they fall at 10.0, 10.1, … 11.8. A sample is dropped when either
        // side hits a gap over 0.5.
        val distances = (0..sampleCount - 1).mapNotNull { i ->
            val tm = exS.first().mileageValue + i * (exS.last().mileageValue - exS.first().mileageValue) / sampleCount
            val ex = interpolateRef(exS, tm) ?: return@mapNotNull null
            val nd = interpolateRef(ndS, tm) ?: return@mapNotNull null
            calculateDistance(ex.lat, ex.lng, nd.lat, nd.lng)
        }
        if (distances.isEmpty()) return null
        // Taking the median means a minority of far-off samples cannot raise the result.
        return median(distances)
    }

    /**
     * Haversine on a sphere of radius 6,371,000 m; takes degrees and returns metres.
     */
    fun calculateDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2.0).pow(2.0) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2.0).pow(2.0)
        return 6371000.0 * 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
    }

    // ================================================================
    // 坐标库诊断
    // ================================================================

    data class LibraryDiagnostic(
        val lineName: String,
        val lineDirection: String,
        val totalPoints: Int,
        val anchorCount: Int,
        val medDist: Double, val madDist: Double, val avgDist: Double,
        val p10Dist: Double, val p25Dist: Double, val p75Dist: Double, val p90Dist: Double,
        val maxGap: Double, val maxGapMileage: Double,
        val medMileageGap: Double, val avgMileageGap: Double,
        val mileageGapDistribution: Map<String, Int>,
        val medRatio: Double, val avgRatio: Double,
        val anomalySegments: Int, val anomalyRatio: Double,
        val health: LibraryHealth,
        val suggestions: List<String>
    )

    /**
     * diagnoseLibrary sets these from median ratio and anomaly share.
     */
    enum class LibraryHealth { GOOD, FAIR, POOR }

    /**
     * 诊断坐标库质量。
     */
    fun diagnoseLibrary(points: List<MileageReference>): LibraryDiagnostic {
        // Every step is measured between neighbours in mileage order.
        val sorted = points.sortedBy { it.mileageValue }
        val anchorCount = sorted.count { it.isAnchor }

        val distances = mutableListOf<Double>()
        val mileageGaps = mutableListOf<Double>()
        val ratios = mutableListOf<Double>()
        var maxGap = 0.0; var maxGapM = 0.0

        for (i in 1 until sorted.size) {
            val d = calculateDistance(sorted[i-1].latitude, sorted[i-1].longitude,
                                      sorted[i].latitude, sorted[i].longitude)
            val m = (sorted[i].mileageValue - sorted[i-1].mileageValue) * 1000
            distances.add(d); mileageGaps.add(m)
            // maxGapM records the mileage of the later point of the widest gap.
            if (d > maxGap) { maxGap = d; maxGapM = sorted[i].mileageValue }
            // A ratio is counted only when both the mileage gap and the distance exceed 1 m.
            // Example: points 120 m apart with a 20 m mileage gap give 6.0, which counts as an
            // anomaly.
            if (m > 1 && d > 1) ratios.add(d / m)
        }

        // The ranges are closed. A gap of exactly 10, 50 or 200 m is counted in two bins, while
        // 500 m lands only in 200-500m.
        val bins = mapOf("0-10m" to mileageGaps.count { it <= 10 }, "10-50m" to mileageGaps.count { it in 10.0..50.0 },
            "50-200m" to mileageGaps.count { it in 50.0..200.0 }, "200-500m" to mileageGaps.count { it in 200.0..500.0 },
            "500m+" to mileageGaps.count { it > 500 })

        // With no ratios this is 1.0, and with an anomaly share of 0 the library rates GOOD.
        val medR = medRatioSafe(ratios)
        val anomaly = ratios.count { it > 5.0 }
        val anomalyRatio = if (ratios.isNotEmpty()) anomaly.toDouble() / ratios.size else 0.0

        // Example: ratios [1.0, 1.2, 6.0] give a median of 1.2 and an anomaly share of 0.33, which
        // rates POOR.
        val health = when {
            medR < 1.5 && anomalyRatio < 0.05 -> LibraryHealth.GOOD
            medR < 3.0 && anomalyRatio < 0.20 -> LibraryHealth.FAIR
            else -> LibraryHealth.POOR
        }

        // Each check adds its message independently; the fallback message appears only when none
        // fired.
        val suggestions = mutableListOf<String>()
        if (medR >= 1.5) suggestions.add("geo/里程比偏高(中位${"%.2f".format(Locale.US, medR)})，建议补采GPS漂移区段并用多行程融合")
        if (anomalyRatio >= 0.05) suggestions.add("${anomaly}处异常坐标段(比值>5x)，建议锚点分段校准或在App中执行智能拓扑优化")
        if (anchorCount < 2) suggestions.add("锚点不足(当前${anchorCount}个)，添加里程标锚点可大幅提升校准精度")
        if (maxGap > 1000) suggestions.add("最大间隙${"%.0f".format(maxGap)}m @K${"%.3f".format(maxGapM)}，GPS盲区，建议隧道/桥梁出入口补锚点")
        if (suggestions.isEmpty()) suggestions.add("坐标库健康度良好，暂无优化建议")

        // madDist is the median absolute deviation of the step distances around their median.
        return LibraryDiagnostic(
            lineName = sorted.firstOrNull()?.lineName ?: "",
            lineDirection = sorted.firstOrNull()?.lineDirection ?: "",
            totalPoints = sorted.size,
            anchorCount = anchorCount,
            medDist = median(distances),
            madDist = median(distances.map { abs(it - median(distances)) }),
            avgDist = if (distances.isNotEmpty()) distances.average() else 0.0,
            p10Dist = percentile(distances, 10.0), p25Dist = percentile(distances, 25.0),
            p75Dist = percentile(distances, 75.0), p90Dist = percentile(distances, 90.0),
            maxGap = maxGap, maxGapMileage = maxGapM,
            medMileageGap = median(mileageGaps),
            avgMileageGap = if (mileageGaps.isNotEmpty()) mileageGaps.average() else 0.0,
            mileageGapDistribution = bins,
            medRatio = medR, avgRatio = if (ratios.isNotEmpty()) ratios.average() else 0.0,
            anomalySegments = anomaly, anomalyRatio = anomalyRatio,
            health = health, suggestions = suggestions
        )
    }

    // ================================================================
    // 坐标库清洗：检测 GPS 漂移段
    // ================================================================

    /**
     * 检测疑似 GPS 漂移的段落（直线距离/里程差 比值 > 阈值）。
     * 返回按里程排序后漂移段起点 (i-1) 的索引集合，可用于标记或排除。
     */
    fun detectGpsDriftSegments(points: List<MileageReference>, maxRatio: Double = 5.0): Set<Int> {
        if (points.size < 2) return emptySet()
        val sorted = points.sortedBy { it.mileageValue }
        val drifted = mutableSetOf<Int>()
        for (i in 1 until sorted.size) {
            val d = calculateDistance(sorted[i-1].latitude, sorted[i-1].longitude,
                                      sorted[i].latitude, sorted[i].longitude)
            val m = (sorted[i].mileageValue - sorted[i-1].mileageValue) * 1000
            // The rule matches diagnoseLibrary's anomaly test: both the mileage gap and the
            // distance must exceed 1 m.
            if (m > 1 && d > 1 && d / m > maxRatio) {
                drifted.add(i - 1)
            }
        }
        return drifted
    }

    // ---------- 统计 helper ----------

    private fun median(values: List<Double>): Double {
        // Example: [3, 1, 2, 4] sorts to [1, 2, 3, 4], giving 2.5.
        if (values.isEmpty()) return 0.0
        val s = values.sorted()
        return if (s.size % 2 == 1) s[s.size/2] else (s[s.size/2-1] + s[s.size/2]) / 2
    }

    private fun medRatioSafe(values: List<Double>): Double {
        // An empty list gives 1.0 rather than median's 0.0.
        if (values.isEmpty()) return 1.0
        return median(values)
    }

    private fun percentile(values: List<Double>, p: Double): Double {
        if (values.isEmpty()) return 0.0
        val s = values.sorted()
        // Interpolates linearly between ranks. Example: [0, 10, 20, 30] at p = 25 gives r = 0.75,
        // so 0 + 0.75 × 10 = 7.5.
        val r = p / 100.0 * (s.size - 1)
        val lo = r.toInt(); val hi = (lo + 1).coerceAtMost(s.size - 1)
        return s[lo] + (r - lo) * (s[hi] - s[lo])
    }

}
