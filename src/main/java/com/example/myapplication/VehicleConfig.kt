package com.example.myapplication

// Vehicle Setup Data Class
data class VehicleConfig(
    val name: String,
    val l1H: Float,
    val l1V: Float,
    val l2H: Float,
    val l2V: Float,
    val l3H: Float,
    val l3V: Float
)
