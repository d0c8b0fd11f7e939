/*
 * Room entity row for a mileage reference point on a line, holding its coordinates and mileage;
 * isAnchor is stored in the column isStatic.
 */
package com.example.myapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 里程基准点 (GPS数据库)
 */
@Entity(tableName = "mileage_reference")
data class MileageReference(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lineName: String,
    val lineDirection: String = "下行",
    val latitude: Double,
    val longitude: Double,
    val mileageValue: Double,
    val mileageText: String,
    val features: String = "", // 参考物
    val runCount: Int = 1,
    @ColumnInfo(name = "isStatic") val isAnchor: Boolean = false,
    val calibratedMileage: Double? = null // 人工校准后的里程值
) {
    var sourceType: String = if (isAnchor) "anchor_point" else "track_point"
    /**
     * Calibrated mileage wins when not null; for example, mileageValue 12.5 with calibration 12.48
     * gives 12.48.
     */
    var lineMileage: Double = calibratedMileage ?: mileageValue
}
