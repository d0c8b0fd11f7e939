/*
 * Orders pairs ascending by their Double first element, ignoring the second.
 */
package com.example.myapplication

import kotlin.comparisons.compareValues

class PairFirstComparator : Comparator<Pair<Double, *>> {
    override fun compare(a: Pair<Double, *>, b: Pair<Double, *>): Int = compareValues(a.first, b.first)
}
