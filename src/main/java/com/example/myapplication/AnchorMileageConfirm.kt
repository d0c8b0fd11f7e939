/*
 * Immutable bundle of GPS and user-entered mileage with optional line, position and direction.
 */
package com.example.myapplication

data class AnchorMileageConfirm(val gpsMileage: Double, val userMileage: Double, val features: String, val line: String?, val lat: Double?, val lng: Double?, val dir: String?)
