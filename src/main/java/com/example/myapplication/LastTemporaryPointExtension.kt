/*
 * Reads the most recent temporary mapping point from the service's database.
 */
package com.example.myapplication

internal suspend fun InspectorService.lastTemporaryPoint(): TemporaryMappingPoint? {
    return database.detectionDao().getLastTemporaryPoint()
}
