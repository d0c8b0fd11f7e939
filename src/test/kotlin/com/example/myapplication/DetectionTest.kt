/*
 * Tests of a detection session run through the Chinese texts. libraryAndStart seeds a 21-point
 * reference library of one line from 10.0 km upward, starts a mission with train number G1, and
 * waits through the start countdown until the service records. feed sends n vertical acceleration
 * samples 110 ms apart. The first test drives GPS fixes and an acceleration jump up to L3. The
 * second forces GPS loss and checks that the recovered mileage and the records made while GPS was
 * lost are corrected after stop.
 */
package com.example.myapplication

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** A detection session with alert levels, line and mileage from the library, GPS loss. */
@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    private val line = "京沪线"

    private fun libraryAndStart(d: AppDriver) {
        val dao = d.viewModel.database!!.detectionDao()
        runBlocking {
            dao.insertMileageRefs((0..20).map { i ->
                MileageReference(lineName = line, lineDirection = "下行", latitude = 30.0 + i * 0.0005, longitude = 120.0,
                    mileageValue = 10.0 + i * 0.0555, mileageText = MileageUtils.formatMileage(10.0 + i * 0.0555))
            })
        }
        // The first click opens the start form; the second, after G1 is typed into the first
        // field, starts the mission.
        d.click(Trans.missionStart(false))
        d.type(0, "G1")
        d.click(Trans.missionStart(false))
        d.idle(1000)
        // A countdown of 0 or more shows it has begun; once recording, it is back at -1.
        assertTrue(d.viewModel.state.value.startCountdown >= 0)
        d.idleUntil("recording") { d.idle(1000); d.service.serviceState.value.isRecording }
        assertEquals(-1, d.viewModel.state.value.startCountdown)
    }

    private fun feed(d: AppDriver, z: Float, n: Int) = repeat(n) { d.accel(0f, z); Thread.sleep(110) }

    @Test
    fun sessionRecordsLevelsLineAndMileage() {
        val d = AppDriver()
        libraryAndStart(d)
        // Five fixes 0.00005° of latitude apart, about 5.6 m each, are sent one simulated second
        // apart, starting at the library's 10.0 km point.
        for (i in 0..4) { d.idle(1000); d.gps(30.0 + i * 0.00005, 120.0); Thread.sleep(60) }
        feed(d, 0f, 3)
        // Three samples at rest and then six with z = 3 raise the alert to L3.
        feed(d, 3f, 6)
        d.waitFor("L3")
        d.click("停止检测")
        d.idleUntil("unread L3 after stop") { d.viewModel.state.value.unreadL3Count > 0 }
        val dao = d.viewModel.database!!.detectionDao()
        val records = runBlocking { dao.getRecordsBySession(d.service.serviceState.value.currentSessionId) }
        assertTrue(records.any { it.alertLevel == "NORMAL" } && records.any { it.alertLevel == "L3" })
        // The expected range 9.9 to 10.2 km holds because the fixes stay within about 22 m of the
        // 10.0 km point.
        assertTrue(records.all { it.lineName == line && it.trainNumber == "G1" && it.mileageValue in 9.9..10.2 })
    }

    @Test
    fun gpsLossIsMarkedAndCalibratedOnStop() {
        val d = AppDriver()
        libraryAndStart(d)
        for (i in 0..2) { d.idle(1000); d.gps(30.0 + i * 0.00005, 120.0); Thread.sleep(60) }
        val atLastFix = d.service.serviceState.value.mileageValue
        // Passing a clock 6 s ahead makes the last fix look stale, so GPS is marked lost and the
        // mileage read next is the service's estimate.
        d.service.checkGpsLost(System.currentTimeMillis() + 6000)
        assertTrue(d.service.serviceState.value.isGpsLost)
        val estimate = d.service.serviceState.value.mileageValue
        feed(d, 0f, 3)
        d.idle(1000)
        d.gps(30.00015, 120.0)
        assertTrue(!d.service.serviceState.value.isGpsLost)
        // The recovery fix is 5.6 m past the last real fix; the dead-reckoned distance is not added on top.
        val recovered = d.service.serviceState.value.mileageValue
        assertEquals(0.0056, abs(recovered - atLastFix), 0.0005)
        // The single pending calibration holds, as its third value, the shift from the estimate to
        // the recovered mileage.
        assertEquals(recovered - estimate, d.service.pendingCalibrations.single().third, 1e-9)
        d.click("停止检测")
        val dao = d.viewModel.database!!.detectionDao()
        val id = d.service.serviceState.value.currentSessionId
        // The correction is applied after stop, so the test waits until some record of the session
        // has turned ANCHORED.
        d.idleUntil("calibrated") { runBlocking { dao.getRecordsBySession(id) }.any { it.mileageSource == "ANCHORED" } }
        val lost = runBlocking { dao.getRecordsBySession(id) }.filter { it.isEstimated }
        assertTrue(lost.isNotEmpty() && lost.all { it.mileageSource == "ANCHORED" && it.calibratedMileage != it.mileageValue })
    }
}
