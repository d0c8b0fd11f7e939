/*
 * Orders detection records by ascending timestamp using Kotlin's compareValues, so sorting puts
 * the earliest first.
 */
package com.example.myapplication

import java.util.Comparator

import kotlin.comparisons.compareValues

class AlertTimestampComparator : Comparator<DetectionRecord> {
    override fun compare(o1: DetectionRecord, o2: DetectionRecord): Int = compareValues(o1.timestamp, o2.timestamp)
}
