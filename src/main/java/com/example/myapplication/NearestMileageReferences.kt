package com.example.myapplication

import android.location.Location

suspend fun nearestMileageReferences(
    service: InspectorService,
    location: Location,
    state: InspectorState
): List<MileageReference> {
    return service.database.detectionDao().let { dao ->
        val currentLineName = state.lineName
        // An empty name or one matching these marker strings widens the search to points on every
        // line. Line direction still filters both branches, so a wrong direction can return
        // nothing even when points are nearby.
        if (currentLineName == "\u672a\u8bc6\u522b\u7ebf\u8def" || currentLineName.isEmpty() || currentLineName.contains("\u65b0\u91c7\u96c6")) {
            // Unrecognized or newly collected line: search all nearby points regardless of line
            dao.findNearestPoints(location.latitude, location.longitude, state.lineDirection)
        } else {
            // Known line: search only within the current line
            dao.findNearestPointsByLine(
                location.latitude,
                location.longitude,
                currentLineName,
                state.lineDirection,
                10
            )
        }
    }
}
