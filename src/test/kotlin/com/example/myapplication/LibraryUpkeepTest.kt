/*
 * Seeds a fresh database with mileage references and detection records for several lines, then
 * drives the Library screen's upkeep buttons through AppDriver and checks the stored points
 * afterwards. The pass helper clicks a button, picks the line's "(Down)" entry and waits until the
 * pass has ended and its toast has shown. The passes run in order on shared data: OPT is
 * smart-optimized first, and the later refused passes on it must leave it as it was. The second
 * test checks that on an empty library every pass only shows a toast and opens no dialog.
 */
package com.example.myapplication

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Library screen's upkeep passes, each run on a line picked in LineSelectionDialog. */
@RunWith(RobolectricTestRunner::class)
class LibraryUpkeepTest {
    /**
     * Latitude follows mileage at 0.009 degrees per km, about 1 km north per km, so km 1.0 sits at
     * 30.0 and km 2.0 at 30.009; for km 1.5 that gives 30.0045, so OPT's 30.0072 is about 300 m
     * north of its place.
     */
    private fun ref(line: String, km: Double, lat: Double = 30.0 + (km - 1) * 0.009, anchor: Boolean = false) =
        MileageReference(lineName = line, lineDirection = "下行", latitude = lat, longitude = 116.0, mileageValue = km,
            mileageText = MileageUtils.formatMileage(km), isAnchor = anchor)

    /**
     * Reads the 下行 points of a line synchronously, for the assertions.
     */
    private fun AppDriver.points(line: String) = runBlocking { viewModel.database!!.detectionDao().getPointsByLine(line, "下行") }

    /** Clicks a library button, picks [line] in its LineSelectionDialog and waits for the pass and its toast (or its start). */
    private fun AppDriver.pass(button: String, line: String, toast: String) {
        // Cleared first so that a toast from an earlier pass cannot satisfy this wait.
        ShadowToast.reset()
        click(button)
        click("$line (Down)")
        idleUntil("'$toast', saw ${ShadowToast.getTextOfLatestToast()}") {
            // The prefix match admits toasts that end in varying numbers, such as the optimize
            // ratio; the isOptimizing check makes the pass finish before any points are read.
            !viewModel.state.value.isOptimizing &&
                (ShadowToast.showedToast(toast) || ShadowToast.getTextOfLatestToast().orEmpty().startsWith(toast))
        }
    }

    @Test
    fun passesOnPickedLines() {
        val d = AppDriver(english = true)
        val dao = d.viewModel.database!!.detectionDao()
        runBlocking {
            // Five DUP points with 1.1 and 1.2 each given twice, so deduplication should filter
            // exactly 2.
            dao.insertMileageRefs(listOf(ref("DUP", 1.0), ref("DUP", 1.1), ref("DUP", 1.1), ref("DUP", 1.2), ref("DUP", 1.2)))
            // Two anchors and a 300 m GPS jump at km 1.5.
            dao.insertMileageRefs(listOf(ref("OPT", 1.0, anchor = true), ref("OPT", 1.2), ref("OPT", 1.4),
                ref("OPT", 1.5, lat = 30.0072), ref("OPT", 1.6), ref("OPT", 1.8), ref("OPT", 2.0, anchor = true)))
            // OPT gets a single session of 12 records, which is why fusion later reports "found
            // 1".
            dao.insertSession(Session(1, 1000))
            dao.insertAll((0 until 12).map { DetectionRecord(sessionId = 1, timestamp = 1000L + it, verticalAcc = 0f, horizontalAcc = 0f,
                latitude = 30.0 + it * 0.0009, longitude = 116.0, speed = 10f, alertLevel = "", mileageValue = 1.0 + it * 0.1,
                lineName = "OPT", lineDirection = "下行") })
            // Lines FUS, FUR (recorded with falling mileage) and ONE (one anchor, so rebuilt in full): three runs within
            // 1 m of the track and a fourth 40 m east of it; the first anchor stands in a tunnel.
            for ((line, first, step) in listOf(Triple("FUS", 10L, 1), Triple("FUR", 20L, -1), Triple("ONE", 30L, 1))) {
                // FUS and FUR are anchored at both ends, ONE only at index 0; only the first point
                // carries the Tunnel feature.
                dao.insertMileageRefs((0..10).map { ref(line, 1.0 + it * 0.1, anchor = it == 0 || it == 10 && line != "ONE")
                    .copy(features = if (it == 0) "Tunnel" else "") })
                // Four sessions per line; the 0.00082 degree latitude step (about 91 m) matches
                // the 0.091 km mileage step, and the longitude offsets put runs 1 and 2 about 0.5
                // m from the track and run 3 about 40 m off it.
                for (run in 0..3) dao.insertSession(Session(first + run, 1000))
                for (run in 0..3) dao.insertAll((0 until 12).map { DetectionRecord(sessionId = first + run, timestamp = 1000L + step * it,
                    verticalAcc = 0f, horizontalAcc = 0f, latitude = 30.0 + it * 0.00082, longitude = 116.0 + listOf(0.0, 5e-6, -5e-6, 4.2e-4)[run],
                    speed = 10f, alertLevel = "", mileageValue = 1.0 + it * 0.091, lineName = line, lineDirection = "下行") })
            }
            // Line ADV: 10 runs, 101 points 10 m apart after 5 repeats are dropped, an anchor first, point 60 96 m off the track.
            dao.insertMileageRefs((0..100).map { ref("ADV", 1.0 + it * 0.01, anchor = it == 0)
                .copy(longitude = if (it == 60) 116.001 else 116.0, runCount = 10) } +
                (1..5).map { ref("ADV", 1.0 + it * 0.01 + 1e-4).copy(runCount = 10) })
        }
        // "Mapping" is the tab that holds the library buttons.
        d.click("Mapping")

        d.pass("Deduplicate", "DUP", "去重完成: 过滤重复点 2 个")
        assertEquals(listOf(1.0, 1.1, 1.2), d.points("DUP").map { it.mileageValue })

        val before = d.points("OPT")
        // All 7 OPT points are reported; the anchors must come back unchanged, and the 5 others
        // must be new rows (ids not seen before) with a calibrated mileage.
        d.pass("SMART OPTIMIZE", "OPT", "Optimized 7 pts, ratio")
        val after = d.points("OPT")
        assertEquals(before.filter { it.isAnchor }, after.filter { it.isAnchor })
        val rewritten = after.filter { !it.isAnchor }
        assertEquals(5, rewritten.size)
        assertTrue(rewritten.all { it.calibratedMileage != null && it.id !in before.map { b -> b.id } })

        d.pass("ADVANCED TOPOLOGY", "OPT", "Advanced smoothing needs at least 10 runs")
        val optimized = d.points("OPT")
        // OPT has only session 1, so fusion refuses, and the points must equal those read after
        // the refused advanced pass.
        d.pass("MULTI-RUN FUSION", "OPT", "Need at least 2 runs (found 1)")
        assertEquals(optimized, d.points("OPT"))
        for (line in listOf("FUS", "FUR", "ONE")) {
            d.pass("MULTI-RUN FUSION", line, "Fused 3 runs incrementally")
            val fused = d.points(line).filter { !it.isAnchor }
            // Only three of the four runs are fused, so the 40 m run is left out; every fused
            // point must lie within 1 m east or west of longitude 116.0 and have a runCount of 2.
            assertTrue(line, fused.isNotEmpty() && fused.all { it.runCount == 2 && MileageUtils.calculateDistance(it.latitude, 116.0, it.latitude, it.longitude) < 1.0 })
            // The Tunnel feature must survive on exactly one point.
            assertEquals(line, 1, d.points(line).count { "Tunnel" in it.features })
        }

        // The drifted point is snapped (onto the anchor, so it is dropped); the last point keeps its place.
        d.pass("ADVANCED TOPOLOGY", "ADV", "Optimized")
        val adv = d.points("ADV")
        // The point at longitude 116.001 (about 96 m off) must no longer stand off the track.
        assertTrue(adv.all { it.longitude < 116.0001 })
        // Index 100 is km 2.0, at latitude 30.0 + 1.0 * 0.009 = 30.009.
        assertEquals(30.009, adv.filter { !it.isAnchor }.maxBy { it.calibratedMileage!! }.latitude, 1e-7)

        d.click("HEALTH DIAGNOSIS")
        var share: Intent? = null
        d.idleUntil("diagnosis shared") { share = shadowOf(d.activity).nextStartedActivity; share != null }
        // The report comes as the text of the intent wrapped in the started chooser intent.
        val report = share!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, report.contains("DUP 下行") && report.contains("OPT 下行"))
        val summary = d.viewModel.state.value.libraryHealthSummary
        assertTrue(summary, summary.contains("DUP:") && summary.contains("OPT:"))
    }

    @Test
    fun passesOnEmptyLibraryOnlyToast() {
        val d = AppDriver(english = true)
        d.click("Mapping")
        for (button in listOf("Deduplicate", "SMART OPTIMIZE", "ADVANCED TOPOLOGY", "MULTI-RUN FUSION")) {
            ShadowToast.reset()
            d.click(button)
            d.idleUntil("$button toast") { ShadowToast.getTextOfLatestToast() == "No library data found, import first" }
            // The top window is still the activity, so no LineSelectionDialog opened.
            assertEquals(button, d.activity.window.decorView, d.window())
        }
        ShadowToast.reset()
        d.click("HEALTH DIAGNOSIS")
        d.idleUntil("diagnosis toast") { ShadowToast.showedToast("No library data") }
        assertEquals(null, shadowOf(d.activity).nextStartedActivity)
        // The summary keeps "未巡检" when diagnosis finds nothing.
        assertEquals("未巡检", d.viewModel.state.value.libraryHealthSummary)
        assertTrue(runBlocking { d.viewModel.database!!.detectionDao().getAllMileageRefs() }.isEmpty())
    }
}
