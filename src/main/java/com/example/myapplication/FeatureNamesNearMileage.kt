/*
 * Returns the distinct feature names recorded near a mileage on a line and direction, joined by
 * commas.
 */
package com.example.myapplication

suspend fun featureNamesNearMileage(
    service: InspectorService,
    lineName: String,
    state: InspectorState,
    mileage: Double
): String {
    // Entries split on commas or semicolons, so "A;B" and " B, ESTIMATED" yield "A,B", keeping
    // first-seen order.
    return service.database.detectionDao().getFeaturesNearMileage(
        lineName,
        state.lineDirection,
        mileage
    )
        .asSequence()
        .flatMap { it.split(Regex("[,;]")).asSequence() }
        .map { it.trim() }
        .filter { name ->
            name.isNotEmpty() && name != "ESTIMATED" && name != "\u63a8\u7b97"
        }
        .distinct()
        .joinToString(",")
}
