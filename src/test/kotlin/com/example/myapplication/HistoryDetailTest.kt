/*
 * Tests of the ledger and the session detail screen in English. csv writes a cache file with the
 * export header and the given rows and returns its file Uri for importRecords. The main test
 * imports three rows (NORMAL, L2, L3), opens the report from the L3 count, and selects points both
 * through an alert row and by tapping the chart. It then exports the alerts and all records,
 * re-imports the full export as a second session and compares the key fields, and deletes a
 * session. A row with too few columns imports nothing.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4: the ledger (import, open, delete) and a session's detail (chart, alerts, export). */
@RunWith(RobolectricTestRunner::class)
class HistoryDetailTest {
    /**
     * The header has sixteen columns: the level is at index 8 and the estimated flag at index 14.
     */
    private val header = "时间,里程,纬度,经度,时速(km/h),垂直加(Peak),水平加(Peak),综合峰值,等级,特征,线路名称,行别,车型,车次,是否推算,里程数值"

    private fun csv(d: AppDriver, name: String, vararg rows: String): Uri =
        Uri.fromFile(File(d.app.cacheDir, name).apply { writeText((listOf(header) + rows).joinToString("\n")) })

    @Test
    fun importOpenExportAndDelete() {
        val d = AppDriver(english = true)
        d.click("Ledger")
        d.waitFor(Trans.noData(true))
        val rows = arrayOf(
            "2026-01-02 10:00:00.000,K10+000,30.0,120.0,36.0,0.01,0.02,0.02,NORMAL,,京沪线,下行,默认车型,G1,,10.0",
            "2026-01-02 10:00:01.000,K10+010,30.0001,120.0,36.0,0.15,0.05,0.15,L2,,京沪线,下行,默认车型,G1,是,10.01",
            "2026-01-02 10:00:02.000,K10+020,30.0002,120.0,36.0,0.30,0.05,0.30,L3,桥梁,京沪线,下行,默认车型,G1,,10.02")
        d.viewModel.importRecords(d.activity, csv(d, "in.csv", *rows))
        d.idleUntil("import toast") { ShadowToast.getTextOfLatestToast() == "Imported 3" }
        d.waitFor(Trans.recordsCount(3, true))
        // Clicking the L3 count text opens that session's report.
        d.click("L3: 1")
        d.waitFor(Trans.missionReport(true))
        d.click("L3")   // an alert row selects its point
        d.waitFor("${Trans.mileage(true)}: K10+020")
        d.tapScrolled(3f)   // the chart's first point, in a chart only 3 points (18 dp) wide
        d.waitFor("${Trans.mileage(true)}: K10+000")

        d.click("EXPORT")
        d.click(Trans.exportAlerts(true))
        val sessionId = d.viewModel.historySessions.value.single()
        val alerts = File(d.app.cacheDir, "RawData_${sessionId}_alerts.csv")
        // The alerts export is handed on through a chooser intent.
        d.idleUntil("alerts export") { shadowOf(d.activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        // Only the L2 and L3 levels appear in column 8 after the header, so the NORMAL row is left
        // out of the alerts export.
        assertEquals(listOf("L2", "L3"), alerts.readLines().drop(1).map { it.split(",")[8].trim('"') })

        d.click("EXPORT")
        d.click(Trans.exportAll(true))
        d.idleUntil("full export") { shadowOf(d.activity).nextStartedActivity != null }
        // The export reads back through the records importer with the same values.
        d.viewModel.importRecords(d.activity, Uri.fromFile(File(d.app.cacheDir, "RawData_$sessionId.csv")))
        // The re-import adds a second session instead of merging into the first.
        d.idleUntil("re-import") { d.viewModel.historySessions.value.size == 2 }
        val dao = d.viewModel.database!!.detectionDao()
        val (a, b) = d.viewModel.historySessions.value.map { runBlocking { dao.getRecordsBySession(it) } }
        assertEquals(a.map { listOf(it.timestamp, it.alertLevel, it.mileageValue, it.isEstimated, it.infrastructure, it.verticalAcc) },
            b.map { listOf(it.timestamp, it.alertLevel, it.mileageValue, it.isEstimated, it.infrastructure, it.verticalAcc) })

        d.click(Trans.close(true))
        d.click(Trans.delete(true))          // the first session's delete icon
        // Cancel closes the confirmation and leaves both sessions in place.
        d.click(Trans.cancel(true))
        assertEquals(2, d.viewModel.historySessions.value.size)
        d.click(Trans.delete(true))
        d.click(Trans.delete(true))          // confirm in the dialog
        d.idleUntil("deleted") { d.viewModel.historySessions.value.size == 1 }
    }

    @Test
    fun rowsTooShortAddNothing() {
        val d = AppDriver(english = true)
        // Three columns are too few for a record, so the import reports 0 and no session is
        // created.
        d.viewModel.importRecords(d.activity, csv(d, "short.csv", "2026-01-02 10:00:00.000,K10+000,30.0"))
        d.idleUntil("import toast") { ShadowToast.getTextOfLatestToast() == "Imported 0" }
        assertTrue(d.viewModel.historySessions.value.isEmpty())
    }
}
