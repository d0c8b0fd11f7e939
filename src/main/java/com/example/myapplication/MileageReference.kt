package com.example.myapplication

/**
 * 里程基准点 (GPS数据库)
 */
data class MileageReference(
    val id: Long = 0,
    val lineName: String,
    val lineDirection: String = "下行",
    val latitude: Double,
    val longitude: Double,
    val mileageValue: Double,
    val mileageText: String,
    val features: String = "", // 参考物
    val runCount: Int = 1,
    val isAnchor: Boolean = false,
    val calibratedMileage: Double? = null // 人工校准后的里程值
)
