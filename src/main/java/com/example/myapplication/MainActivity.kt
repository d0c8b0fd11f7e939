/*
 * Hosts the Compose screen and binds to InspectorService from the first composition. The
 * connection callback keeps the bound service in Compose state and gives it to the view model to
 * observe and sync. Disconnecting clears that reference, and onDestroy unbinds only if a
 * connection was reported.
 */
package com.example.myapplication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider

class MainActivity : AppCompatActivity() {
    private var boundService: InspectorService? by mutableStateOf(null)
    /**
     * Set on connect and cleared on disconnect; onDestroy unbinds only while it is true.
     */
    private var isBound = false
    private lateinit var viewModel: InspectorViewModel

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast expects the service to return its LocalBinder; any other binder throws
            // ClassCastException.
            val binder = service as InspectorService.LocalBinder
            boundService = binder.service
            isBound = true
            // Observation is registered first, then the service's current state is pushed so the
            // view model starts from it.
            boundService?.let { viewModel.observeService(it) }
            boundService?.let { viewModel.syncServiceState(it.serviceState.value) }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
            boundService = null
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLogger.init(applicationContext)

        // Activity-scoped, so the same view model instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(InspectorViewModel::class.java)

        setContent {
            // boundService is Compose state, so binding later recomposes this with the service.
            MainContainer(viewModel = viewModel, service = boundService)

            // 首次组合时绑定后台服务
            LaunchedEffect(Unit) {
                val intent = Intent(this@MainActivity, InspectorService::class.java)
                // BIND_AUTO_CREATE creates the service if it is not already running.
                bindService(intent, connection, Context.BIND_AUTO_CREATE)
            }
        }
    }

    override fun onDestroy() {
        if (isBound) unbindService(connection)
        isBound = false
        super.onDestroy()
    }
}
