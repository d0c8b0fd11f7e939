/*
 * Pairs a line name with its direction as one comparable value.
 */
package com.example.myapplication

data class LineNameDirection(val lineName: String, val lineDirection: String)
