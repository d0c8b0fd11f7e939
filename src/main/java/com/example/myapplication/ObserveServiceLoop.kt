/*
 * Feeds each emitted service state into the view model, suspending while collecting.
 */
package com.example.myapplication

suspend fun observeServiceLoop(service: InspectorService, model: InspectorViewModel) {
    service.serviceState.collect(ObserveServiceCollector(model))
}
