/*
 * Editable fields for a manual anchor entry; coordinates default to current GPS rather than typed
 * values.
 */
package com.example.myapplication

data class ManualAnchorForm(
    val lineName: String = "",
    val direction: String = "下行",
    val mileage: String = "",
    val features: String = "",
    val useCurrentGps: Boolean = true,
    val manualLat: String = "",
    val manualLng: String = ""
)
