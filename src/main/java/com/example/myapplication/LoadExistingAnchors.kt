package com.example.myapplication

suspend fun loadExistingAnchors(model: InspectorViewModel, state: InspectorState): List<MileageReference> {
    // A missing database or DAO yields an empty list instead of an error.
    val db = model.database ?: return emptyList()
    val dao = db.detectionDao() ?: return emptyList()
    return dao.getAnchorPoints(state.mappingLineName, state.lineDirection) ?: emptyList()
}
