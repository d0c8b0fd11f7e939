/*
 * Accepts a quick point when no stored points exist for its direction. Otherwise it needs a
 * distance under 2000 to the nearest point and a mileage within 1.0 of the value computed from
 * those points.
 */
package com.example.myapplication

suspend fun isCorrectQuickPoint(
    model: InspectorViewModel,
    lat: Double?,
    lng: Double?,
    effectiveDir: String,
    m: Double?
): Boolean {
    val nearestPoints = model.database?.detectionDao()?.findNearestPoints(lat!!, lng!!, effectiveDir) ?: emptyList()
    if (nearestPoints.isEmpty()) return true

    val distanceToReference = CoordinateOptimizer.calculateDistance(
        lat!!,
        lng!!,
        nearestPoints[0].latitude,
        nearestPoints[0].longitude
    )
    val expectedMileage = MileageUtils.calculateMileageValue(
        lat!!,
        lng!!,
        nearestPoints,
        nearestPoints[0].mileageValue
    )
    val mileageDiff = kotlin.math.abs(m!! - expectedMileage)

    return distanceToReference < 2000.0 && mileageDiff < 1.0
}
