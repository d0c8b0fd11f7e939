package com.example.myapplication

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A mapping run with a quick mark and an invalid point is saved into the library. */
@RunWith(RobolectricTestRunner::class)
class MappingTest {
    @Test
    fun mappingRunIsSavedIntoTheLibrary() {
        val d = AppDriver(english = true)
        d.click("Mapping")
        d.click(Trans.startMapping(true))
        d.type(0, "T1")
        d.type(1, "10.0")
        d.click("Up") // 上行: mileage falls along the run
        d.click(Trans.startMapping(true))
        d.idleUntil("mapping") { d.viewModel.state.value.isMapping }
        // A straight track northwards, a fix a second every ~5 m; the first fix only sets the origin.
        fun fix(i: Int) { Thread.sleep(50); d.idle(1000); d.gps(30.0 + i * 0.000045, 120.0) }
        (0..14).forEach(::fix)
        d.click("Bridge") // marks the newest point (fix 14)
        (15..31).forEach(::fix)
        // The first fix sets only the origin, so the second point comes from fix 2.
        d.waitFor("+10 m") // second point, fix 2
        d.click("+10 m")
        d.waitFor("INVALID")
        // 32 fixes give 31 points; with one marked invalid, 30 stay valid.
        d.waitFor("Valid: 30")

        d.click(Trans.finishCalibrate(true))
        // The run ends at 9.8 km, so mileage falls from 10.0 to 9.8.
        d.type(0, "9.8")
        d.click(Trans.finishCalibrate(true))
        d.idleUntil("saved toast") { ShadowToast.getTextOfLatestToast() == "Mapping saved" }

        val dao = d.viewModel.database!!.detectionDao()
        val refs = runBlocking { dao.getPointsByLine("T1", "上行") }.sortedByDescending { it.mileageValue }
        assertEquals(30, refs.size)
        // 30.00009 is fix 2 (2 × 0.000045), the invalid point, which is not saved.
        assertTrue(refs.none { Math.abs(it.latitude - 30.00009) < 1e-7 })
        assertEquals(refs.sortedBy { it.latitude }, refs) // mileage order follows the run
        assertTrue(refs.all { it.mileageValue in 9.8..10.0 })
        assertEquals(9.8, refs.last().mileageValue, 1e-6)
        val bridge = refs.single { it.features.isNotEmpty() }
        assertEquals(Trans.bridge(false), bridge.features)
        // Fix 14 sits at 30.0 + 14 × 0.000045 = 30.00063.
        assertEquals(30.00063, bridge.latitude, 1e-7)
        // Temporary mapping points are cleared once the run is saved.
        assertTrue(runBlocking { dao.getAllTemporaryMappingPoints() }.isEmpty())
        assertTrue(!d.viewModel.state.value.isMapping)
    }
}
