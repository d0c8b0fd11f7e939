/*
 * Room entity for the temporary_mapping_points table, storing one recorded position with its
 * distance from start, feature text, timestamp and anchor flag; id 0 lets Room assign the key.
 */
package com.example.myapplication

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "temporary_mapping_points")
data class TemporaryMappingPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lat: Double,
    val lng: Double,
    val distFromStart: Double,
    val features: String,
    val timestamp: Long,
    val isAnchor: Boolean,
    val lineDirection: String = "" // 里程后缀 ↑ ↓ 等方向
)
