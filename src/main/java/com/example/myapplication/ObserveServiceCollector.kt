package com.example.myapplication

import kotlinx.coroutines.flow.FlowCollector

// Sync service state into view model
internal class ObserveServiceCollector(private val model: InspectorViewModel) :
    FlowCollector<InspectorState> {
    /**
     * Each state the service emits is forwarded to the view model.
     */
    override suspend fun emit(value: InspectorState) = model.syncServiceState(value)
}
