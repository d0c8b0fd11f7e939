/*
 * Animates the scroll to a precomputed pixel offset, then selects the given chart index only after
 * the animation returns.
 */
package com.example.myapplication

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

suspend fun scrollToAlert(
    scrollState: ScrollState,
    targetScrollPx: Float,
    alertIndexInChart: Int,
    selectedIndex: MutableIntState
) {
    scrollState.animateScrollTo(targetScrollPx.toInt())
    selectedIndex.intValue = alertIndexInChart
}
