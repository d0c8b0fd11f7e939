/*
 * Records one mapped position with its distance from start; the timestamp defaults to construction
 * time in epoch milliseconds.
 */
package com.example.myapplication

data class MappingPoint(
    val lat: Double,
    val lng: Double,
    val distFromStart: Double,
    val features: String = "",
    val isValid: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
    val isAnchor: Boolean = false, // 是否为里程锚点
    val lineDirection: String = ""  // 存储该点所属的方向
)
