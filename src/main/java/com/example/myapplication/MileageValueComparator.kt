/*
 * Orders mileage references ascending by mileageValue, for sorting reference points.
 */
package com.example.myapplication

import kotlin.comparisons.compareValues

class MileageValueComparator : Comparator<MileageReference> {
    override fun compare(a: MileageReference, b: MileageReference): Int = compareValues(a.mileageValue, b.mileageValue)
}
