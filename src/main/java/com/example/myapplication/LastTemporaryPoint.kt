/*
 * Passes through the DAO's last temporary mapping point, null when there is none.
 */
package com.example.myapplication

suspend fun lastTemporaryPoint(
    service: InspectorService
): TemporaryMappingPoint? {
    return service.database.detectionDao().getLastTemporaryPoint()
}
