package com.example.myapplication

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** Drives the app as a user would: MainActivity with its bound InspectorService, read through Compose semantics. */
class AppDriver(consented: Boolean? = true, permission: Boolean = true, english: Boolean? = false) {
    val app: Context = RuntimeEnvironment.getApplication()
    val service: InspectorService
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    val viewModel: InspectorViewModel

    init {
        // Room's database is a process-wide singleton: each test starts on a fresh one.
        InspectorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // So is androidx's AndroidViewModelFactory, which would hand the view model an earlier test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider likewise caches an earlier test's file roots (by authority).
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Compose's main-thread dispatcher outlives a test too: when a test ends with its run still posted, the looper
        // reset drops that message and the dispatcher waits for it for good (no effect, no bindService, in later tests).
        (AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher).let { u ->
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
            // Both flags are cleared under the dispatcher's own lock, so the next post schedules a
            // fresh dispatch.
            synchronized(field("lock").get(u)!!) { listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { field(it).setBoolean(u, false) } }
        }
        // null keeps what an earlier start stored
        val prefs = app.getSharedPreferences("rail_settings", Context.MODE_PRIVATE).edit()
        consented?.let { prefs.putBoolean("has_consented", it) }
        english?.let { prefs.putBoolean("is_english", it) }
        // commit() writes synchronously, so the activity reads these values when it is created.
        prefs.commit()
        // The service is built here and its binder is handed to bindService, so the activity binds
        // to this instance and tests can read its state.
        service = Robolectric.buildService(InspectorService::class.java).create().get()
        // Granted before the activity starts, because the permission is checked at startup.
        if (permission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without this sensor, getDefaultSensor returns null and accel() fails.
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(app, InspectorService::class.java), service.onBind(Intent()))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        viewModel = ViewModelProvider(activity)[InspectorViewModel::class.java]
        // Binding completes asynchronously after setup.
        idleUntil("service bound") { viewModel.boundServiceRef?.get() != null }
    }

    /**
     * With 0 ms it runs the tasks already due without advancing the looper clock.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun idleUntil(what: String, cond: () -> Boolean) {
        // Up to 300 rounds: 10 ms of real sleep lets background threads progress, and each round
        // advances the looper by 50 ms (about 15 s of looper time in all).
        repeat(300) { if (cond()) return; Thread.sleep(10); idle(50) }
        fail("timed out waiting for $what")
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The top window: the latest open dialog, else the activity. */
    fun window(): View = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    /**
     * Merged nodes for clicking (a clickable node carries its children's text); unmerged nodes for
     * reading every text.
     */
    private fun nodes(merged: Boolean) = roots(window()).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    /**
     * Plain text, field contents and content descriptions, so text fields and icon buttons can be
     * matched too.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes(false).flatMap { it.texts() }

    /**
     * Substring match, so "1.2" also matches "1.25".
     */
    fun has(text: String) = texts().any { it.contains(text) }

    /**
     * The texts in the message are read when waitFor is called, not at the timeout.
     */
    fun waitFor(text: String) = idleUntil("'$text' on screen, saw ${texts()}") { has(text) }

    /** Clicks the [index]th clickable node whose merged texts contain [text]. */
    fun click(text: String, index: Int = 0) {
        waitFor(text)
        // Substring match as well; index chooses among several matches.
        val n = nodes(true).filter { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { it.contains(text) } }
        if (n.size <= index) fail("no clickable '$text' in ${texts()}")
        n[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the [index]th checkbox or switch (toggleable nodes carry no text of their own). */
    fun toggle(index: Int = 0) {
        val n = nodes(true).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        if (n.size <= index) fail("no toggle #$index in ${texts()}")
        n[index].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field. */
    fun type(index: Int, value: String) {
        // Text fields are counted in semantics order.
        val f = nodes(true).filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        f[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Taps the horizontally scrolled content [xDp] dp from its left edge, at mid height. */
    fun tapScrolled(xDp: Float) {
        val b = nodes(false).first { it.config.contains(SemanticsProperties.HorizontalScrollAxisRange) }.boundsInWindow
        // Converts dp to pixels.
        val x = b.left + xDp * activity.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart make a tap.
        window().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, b.center.y, 0))
        window().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, b.center.y, 0))
        idle(100)
    }

    fun accel(x: Float, z: Float) {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The y axis is always sent as 0.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setValues(floatArrayOf(x, 0f, z)).build())
    }

    fun gps(lat: Double, lng: Double, speed: Float = 10f) {
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.speed = speed; accuracy = 5f; time = System.currentTimeMillis()
            // ShadowLocationManager drops a fix less than the requested interval after the last one, by this clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val before = service.serviceState.value
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(loc)
        // The identity check on the state object makes a repeated fix at the same latitude still
        // wait for a new state.
        idleUntil("fix handled") { service.serviceState.value.latitude == lat && !service.isDbSearching.get() && service.serviceState.value !== before }
    }

    fun capture(name: String) {
        val view = window()
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Samples every 8th pixel in both directions; more than two distinct colours means
        // something was drawn.
        val colors = (0 until bmp.height step 8).flatMap { y -> (0 until bmp.width step 8).map { x -> bmp.getPixel(x, y) } }.toSet()
        assertTrue("$name.png is blank", colors.size > 2)
    }
}
