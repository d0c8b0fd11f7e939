/*
 * Room entity that stores one detection sample per row (accelerations, position, speed, alert
 * level and mileage fields), each tied to a parent session.
 */
package com.example.myapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Because of the cascade, deleting a Session row also deletes all its detection records; sessionId
 * and timestamp are indexed.
 */
@Entity(
    tableName = "detection_records",
    foreignKeys = [ForeignKey(
        entity = Session::class,
        parentColumns = ["id"],
        childColumns = ["sessionId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("sessionId"), Index("timestamp")]
)
/**
 * Leave id at 0 on insert so Room assigns a new key. isEstimated is stored in the gpsLost column.
 * calibratedMileage stays null until set.
 */
data class DetectionRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val sessionId: Long,
    val timestamp: Long,
    val verticalAcc: Float,
    val horizontalAcc: Float,
    
    // 经纬度
    val latitude: Double,
    val longitude: Double,
    
    val speed: Float,
    val alertLevel: String,
    val alertValue: Float = 0f,  // 报警时的振动值
    
    // 里程显示字段 (字符串)
    val mileage: String = "", 
    // 用于计算的里程数值
    val mileageValue: Double = 0.0,
    // 标记是否为推算里程
    @ColumnInfo(name = "gpsLost") val isEstimated: Boolean = false,

    // 缺陷类型
    val infrastructure: String = "",
    // 线路/位置标识
    val lineName: String = "",
    // 车别
    val vehicleType: String = "",
    // 车次/编号
    val trainNumber: String = "",
    // 上下行
    val lineDirection: String = "",
    val calibratedMileage: Double? = null,
    val mileageSource: String = "",
    val isTimeCalibrated: Boolean = false
)
