/*
 * Stores a quick anchor point for a line and direction, then calibrates that line and reloads both
 * anchor lists, in that order. Manual coordinates store the resolved mileage directly. Otherwise a
 * zero state mileage selects hardware odometer mode, and entered values that disagree with the
 * state trigger a notice.
 */
package com.example.myapplication

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun InspectorViewModel.insertQuickPoint(
    state: InspectorState,
    m: Double?,
    isManualCoordinate: Boolean,
    effectiveLine: String, effectiveDir: String, effectiveLat: Double, effectiveLng: Double,
    feat: String, context: Context
) {
    // A state mileage of exactly 0.0 counts as hardware odometer mode.
    val isHardwareOdometerMode = state.mileageValue == 0.0
    val resolvedMileage = m ?: state.mileageValue

    if (isManualCoordinate) {
        // Manual-coordinate mode: store the resolved mileage directly as an anchor
        val ref = MileageReference(
            lineName = effectiveLine, lineDirection = effectiveDir,
            latitude = effectiveLat, longitude = effectiveLng,
            mileageValue = resolvedMileage,
            mileageText = MileageUtils.formatMileage(resolvedMileage),
            features = feat, isAnchor = true,
            calibratedMileage = resolvedMileage
        )
        database?.detectionDao()?.insertMileageRefs(listOf(ref))
        // 物理计算：补录后直接进行拟合校准
        calibrateLine(effectiveLine, effectiveDir)
        loadAnchors(effectiveLine, effectiveDir); loadAllAnchors()
        return
    }

    // Example: state 0.0 with m 850.0 gives 850.0; state 1200.0 with m 1203.5 keeps 1200.0 here,
    // while calibratedMileage stores 1203.5.
    val realMileage = if (isHardwareOdometerMode && m != null) m else state.mileageValue

    // Mileage source consistency check
    if (isHardwareOdometerMode && m != null) {
        // In hardware mode, the entered value goes to the bound service, if one is held.
        boundServiceRef?.get()?.setManualMileage(m)
    }
    if (!isHardwareOdometerMode) {
        val mismatch = kotlin.math.abs(resolvedMileage - state.mileageValue)
        // Example: 1203.5 against 1200.0 differs by 3.5, which is above 1.0, so the notice is
        // shown on the main thread.
        if (m != null && mismatch > 1.0) {
            withContext(Dispatchers.Main) {
                showQuickPointNotice(context, state)
            }
        }
    }

    val ref = MileageReference(
        lineName = effectiveLine, lineDirection = effectiveDir,
        latitude = effectiveLat, longitude = effectiveLng,
        mileageValue = realMileage,
        mileageText = MileageUtils.formatMileage(resolvedMileage),
        features = feat, isAnchor = true,
        calibratedMileage = resolvedMileage
    )
    database?.detectionDao()?.insertMileageRefs(listOf(ref))
    // 物理计算：补录后直接进行拟合校准
    calibrateLine(effectiveLine, effectiveDir)
    loadAnchors(effectiveLine, effectiveDir); loadAllAnchors()
}
