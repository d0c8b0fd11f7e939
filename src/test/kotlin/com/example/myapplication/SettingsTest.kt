/*
 * Drives the Config screen and checks that settings reach the view model, the bound service and
 * the "rail_settings" preferences, and that they survive a new activity. The hold helper feeds
 * steady accelerometer readings, so that the calibration and the nine-step wizard have settled
 * values to read. Vehicle profiles are created, selected and deleted through their row buttons,
 * and the service thresholds follow each change. The last test exports and clears crash logs, then
 * checks that the factory reset only clears data after its confirmation.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings saved and applied, calibrations, vehicles, crash logs, factory reset. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Standard gravity in m/s², used to turn g values into sensor readings.
     */
    private val g = 9.80665f

    private fun AppDriver.nodes(): List<SemanticsNode> {
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList()
        // Merged semantics of every Compose root in the top window, so dialogs are searched when
        // they are open.
        return roots(window()).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    /** Presses the [i]th icon button (0 select, 1 edit, 2 delete) on the row of vehicle [name]. */
    private fun AppDriver.vehicleButton(name: String, i: Int) {
        val label = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == name } == true }
        val y = label.positionInRoot.y + label.size.height / 2
        // The row is found by the vertical centre of the name label: the clickable nodes whose
        // span covers that y are taken left to right, and the i-th one is pressed.
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && y in it.positionInRoot.y..it.positionInRoot.y + it.size.height }
            .sortedBy { it.positionInRoot.x }[i].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Holds the phone still at (x, z) g until the service's filters settle (their step follows the wall clock, >= 1 ms). */
    private fun AppDriver.hold(x: Float, z: Float) { repeat(1500) { accel(x * g, z * g) }; idle() }

    @Test
    fun slidersAndScaleAreSavedAppliedAndKept() {
        val d = AppDriver(english = true)
        d.click("Config")
        listOf(0.5f, 3.5f).forEachIndexed { i, v ->
            d.nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[i].config[SemanticsActions.SetProgress].action!!.invoke(v)
            d.idle()
        }
        d.type(0, "1.2")                      // a keystroke on the way to 1.25 stays as typed
        assertTrue(d.texts().contains("1.2"))
        // The text "1.10" parses to a scale of 1.1, which becomes the third expected value.
        d.type(0, "1.10")
        val s = d.viewModel.state.value
        val want = listOf(s.filterAlpha, s.baseGain, 1.1f)
        assertEquals(0.5f, s.filterAlpha, 0.02f)
        assertEquals(3.5f, s.baseGain, 0.1f)
        d.type(0, "abc")                      // refused: the field keeps the text, nothing changes
        assertTrue(d.has("abc"))
        // After the refused text the service still holds the last valid values, so the settings
        // reached it.
        d.service.serviceState.value.let { assertEquals(want, listOf(it.filterAlpha, it.baseGain, it.scaleX)) }
        assertEquals(1.1f, d.app.getSharedPreferences("rail_settings", Context.MODE_PRIVATE).getFloat("scale_x", 0f))

        d.controller.pause().stop().destroy()
        // english = null keeps the stored language; the second activity must reload the saved
        // values.
        val d2 = AppDriver(english = null)
        d2.click("Config")
        d2.waitFor("1.10")
        d2.viewModel.state.value.let { assertEquals(want, listOf(it.filterAlpha, it.baseGain, it.scaleX)) }
        assertEquals(1.1f, d2.service.serviceState.value.scaleX)
    }

    @Test
    fun calibrationsStoreOffsetsAndScales() {
        val d = AppDriver(english = true)
        d.click("Config")
        // The resting reading of 0.1 g on X and 0.97 g on Z is what the calibration stores as the
        // offsets.
        d.hold(0.1f, 0.97f)
        d.click(Trans.calibrate(true))
        d.idleUntil("calibrated") { !d.viewModel.state.value.isCalibrating }
        assertEquals(0.1f, d.viewModel.state.value.offsetX, 1e-3f)
        assertEquals(0.97f, d.viewModel.state.value.offsetZ, 1e-3f)

        // Steps 1-2 flip X, 3-4 flip Z; the other poses do not enter the result.
        val poses = listOf(1.0f to 0f, -0.6f to 0f, 0f to 0.9f, 0f to -0.7f, 0f to 0f, 0f to 0f, 0.5f to 0.5f, -0.5f to 0.5f, 0.3f to 0.3f)
        d.click(Trans.startCali9(true))
        poses.forEachIndexed { i, (x, z) ->
            d.waitFor(Trans.caliStepTitle(i + 1, true))
            d.hold(x, z)
            d.click(Trans.next(true))
        }
        val s = d.viewModel.state.value
        // Step 0 means the wizard finished and closed.
        assertEquals(0, s.calibrationStep)
        // Rounded to two decimals to absorb filter noise; 1.25 equals 2 g over the 1.6 g spread of
        // each flipped pair (1.0 to -0.6, 0.9 to -0.7), and 0.2 is the midpoint of 1.0 and -0.6.
        assertEquals(listOf(0.2f, 0.9f, 1.25f, 1.25f), listOf(s.offsetX, s.offsetZ, s.scaleX, s.scaleZ).map { Math.round(it * 100) / 100f })

        d.click(Trans.startCali9(true))       // Cancel part-way keeps the values
        d.hold(0.5f, 0.5f)
        d.click(Trans.next(true))
        d.click(Trans.cancel(true))
        val c = d.viewModel.state.value
        // After Cancel the step is back at 0 and all four values equal those of the finished
        // wizard.
        assertEquals(listOf(0, s.offsetX, s.offsetZ, s.scaleX, s.scaleZ), listOf(c.calibrationStep, c.offsetX, c.offsetZ, c.scaleX, c.scaleZ))
    }

    @Test
    fun vehiclesCrashLogsAndFactoryReset() {
        val d = AppDriver(english = true)
        val dao = d.viewModel.database!!.detectionDao()
        runBlocking {
            dao.insertSession(Session(1L, 1000L))
            // One record and one reference, so the reset has something to remove.
            dao.insertAll(listOf(DetectionRecord(sessionId = 1L, timestamp = 1000L, verticalAcc = 0.1f, horizontalAcc = 0.1f,
                latitude = 30.0, longitude = 120.0, speed = 10f, alertLevel = "L1")))
            dao.insertMileageRefs(listOf(MileageReference(lineName = "京沪线", latitude = 30.0, longitude = 120.0, mileageValue = 10.0, mileageText = "K10+000")))
        }
        d.click("Config")
        d.click(Trans.newVehicle(true))
        // The name, then the H and V values for levels 1 to 3, in the order asserted below.
        listOf("CRH", "0.11", "0.13", "0.21", "0.23", "0.31", "0.33").forEachIndexed { i, v -> d.type(i, v) }
        d.click(Trans.save(true))
        d.waitFor("CRH")
        d.vehicleButton("CRH", 0)             // the tick
        val s = d.viewModel.state.value
        assertEquals("CRH", s.defaultVehicleName)
        assertEquals(listOf(0.11f, 0.13f, 0.21f, 0.23f, 0.31f, 0.33f), listOf(s.l1H, s.l1V, s.l2H, s.l2V, s.l3H, s.l3V))
        assertEquals(0.33f, d.service.serviceState.value.l3V)
        d.vehicleButton("CRH", 2)             // delete: the default vehicle is selected again
        assertFalse(d.has("CRH"))
        assertEquals("默认车型", d.viewModel.state.value.defaultVehicleName)
        // With the default vehicle selected again, the service falls back to the InspectorState
        // default.
        assertEquals(InspectorState().l3V, d.service.serviceState.value.l3V)

        val log = File(d.app.filesDir, "crash_logs/crash_1.txt").apply { parentFile!!.mkdirs(); writeText("boom") }
        d.click("EXPORT")
        // Export starts a chooser whose wrapped intent carries the one log file as a stream.
        val share = shadowOf(d.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        d.click("CLEAR")
        assertFalse(log.exists())

        d.click("CLEAR ALL DATA")
        d.click(Trans.cancel(true))           // asks first; Cancel keeps everything
        assertEquals(1, runBlocking { dao.getRecordCount(1L) })
        d.click("CLEAR ALL DATA")
        d.click("YES")
        // The reset ends asynchronously, so the test waits for both tables to empty.
        d.idleUntil("reset") { runBlocking { dao.getRecordCount(1L) == 0 && dao.getAllMileageRefs().isEmpty() } }
    }
}
