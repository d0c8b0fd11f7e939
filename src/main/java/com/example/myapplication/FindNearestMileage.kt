package com.example.myapplication

// ========== 辅助函数：查找最近里程碑 ==========
suspend fun findNearestMileage(model: InspectorViewModel, mp: MappingPoint, state: InspectorState): MileageReference? {
    // A missing database gives null, the same as finding no reference.
    val db = model.database ?: return null
    return db.detectionDao().findNearestRef(mp.lat, mp.lng, state.mappingLineName, state.lineDirection)
}
