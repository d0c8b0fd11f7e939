/*
 * Smooths noisy readings with a one-dimensional Kalman filter whose estimate and variance carry
 * over between calls until reset.
 */
package com.example.myapplication

class KalmanFilter(private val processNoise: Float, private val measurementNoise: Float) {
    private var x: Float = 0f
    private var p: Float = 1f

    fun filter(measurement: Float, dt: Float): Float {
        p += processNoise * dt
        // A gain near 1 follows the measurement and near 0 keeps the estimate; p=1 with
        // measurementNoise=1 gives k=0.5.
        val k = p / (p + measurementNoise)
        x += k * (measurement - x)
        p *= (1 - k)
        return x
    }

    fun reset() {
        x = 0f
        p = 1f
    }
}
