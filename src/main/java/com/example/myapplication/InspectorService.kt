package com.example.myapplication

/**
 * Speed limit in meters per second; 111 m/s is about 400 km/h.
 */
const val MAX_SPEED_MPS = 111f

/**
 * 1,800,000 ms is 30 minutes.
 */
const val MAX_DEAD_RECKONING_MS = 1_800_000L
