/*
 * Pushes each emitted list of longs into the model's history-sessions value, replacing the
 * previous list.
 */
package com.example.myapplication

import kotlinx.coroutines.flow.FlowCollector

class HistorySessionsCollector(
    private val model: InspectorViewModel
) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        model._historySessions.value = value
    }
}
