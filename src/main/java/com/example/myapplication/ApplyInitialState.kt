/*
 * Seeds the model state with the device ID and app version, then runs the settings, history,
 * permission and unread-count loads in that order.
 */
package com.example.myapplication

import android.content.Context
import kotlinx.coroutines.flow.update

suspend fun applyInitialState(
    model: InspectorViewModel,
    context: Context,
    deviceID: String,
    version: String
) {
    model._state.update {
        it.copy(
            deviceID = deviceID,
            appVersion = version
        )
    }
    model.loadSettings(context)
    model.loadHistory()
    model.checkPermissions(context)
    model.refreshUnreadCount(context)
}
