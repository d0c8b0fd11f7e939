package com.example.myapplication

data class TemporaryMappingPoint(
    val id: Long = 0,
    val lat: Double,
    val lng: Double,
    val distFromStart: Double,
    val features: String,
    val timestamp: Long,
    val isAnchor: Boolean,
    val lineDirection: String = "" // 里程后缀 ↑ ↓ 等方向
)
