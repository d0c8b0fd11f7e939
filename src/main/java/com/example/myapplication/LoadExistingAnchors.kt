package com.example.myapplication

suspend fun loadExistingAnchors(model: InspectorViewModel, state: InspectorState): List<MileageReference> {
    // A missing database yields an empty list instead of an error.
    val db = model.database ?: return emptyList()
    return db.detectionDao().getAnchorPoints(state.mappingLineName, state.lineDirection)
}
