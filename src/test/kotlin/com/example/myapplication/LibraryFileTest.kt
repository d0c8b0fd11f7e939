/*
 * Tests of the mileage library file. ref builds a point with a fixed direction whose latitude
 * follows from its mileage (30 + km/100). library() snapshots the DAO as sorted field lists, so
 * comparisons ignore row order and ids. The first test exports five points as an encrypted .ptd,
 * clears the library, imports the file in Append and then Replace mode expecting the same library
 * each time, and reads a copy with the older prefix. The second test shows that a plain CSV, or a
 * file declaring a newer format version, is refused without leaving a pending import or changing
 * the library.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Export the library as .ptd, import it back (Append, then Replace); refused files change nothing. */
@RunWith(RobolectricTestRunner::class)
class LibraryFileTest {
    private fun ref(line: String, km: Double, anchor: Boolean = false) = MileageReference(lineName = line, lineDirection = "上行",
        latitude = 30.0 + km / 100, longitude = 116.0, mileageValue = km, mileageText = MileageUtils.formatMileage(km), isAnchor = anchor)

    /**
     * Sorting by toString gives the same order for equal contents, so two snapshots compare as
     * lists.
     */
    private fun AppDriver.library() = runBlocking { viewModel.database!!.detectionDao().getAllMileageRefs() }
        .map { listOf(it.lineName, it.lineDirection, it.latitude, it.longitude, it.mileageValue, it.isAnchor, it.sourceType) }
        .sortedBy { it.toString() }

    private fun AppDriver.importFile(file: File) = viewModel.readLibraryFile(activity, Uri.fromFile(file))

    /**
     * The wait message names the latest toast, so a failure shows what appeared instead.
     */
    private fun AppDriver.toast(text: String) = idleUntil("toast '$text', saw ${ShadowToast.getTextOfLatestToast()}") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun exportEncryptedThenImportAppendAndReplace() {
        val d = AppDriver(english = true)
        val dao = d.viewModel.database!!.detectionDao()
        runBlocking {
            dao.insertMileageRefs(listOf(ref("A线", 1.0, true), ref("A线", 1.5), ref("A线", 2.0, true), ref("B线", 5.0), ref("B线", 5.2)))
        }
        val before = d.library()
        d.click("Mapping")
        d.click("EXPORT CSV")
        d.click("ENCRYPTED (.ptd)")
        var share: Intent? = null
        d.idleUntil("share started") { share = shadowOf(d.activity).nextStartedActivity; share != null }
        assertEquals(Intent.ACTION_SEND, share!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val file = File(d.app.cacheDir, "mileage_library.ptd")
        // The shared file must be recognised as encrypted text by SecurityUtils.
        assertTrue(SecurityUtils.isEncrypted(file.readText()))

        // Clearing first means Append must restore exactly the five points. Replace, run on the
        // then-full library, must not duplicate them.
        runBlocking { dao.clearMileageLibrary() }
        for (mode in listOf("Append", "Replace")) {
            ShadowToast.reset()
            d.importFile(file)
            // The preview shows the point count before a mode is chosen, and nothing is written
            // until Append or Replace is clicked.
            d.waitFor("Points: ${before.size}")
            assertTrue(d.has("Library type: .ptd"))
            d.click(mode)
            d.toast("Imported ${before.size}")
            assertEquals(mode, before, d.library())
        }
        // A file of the older format, with its older prefix, reads too.
        d.importFile(File(d.app.cacheDir, "old.ptd").apply { writeText(file.readText().replace("PTD_ENC_V2:", "PTD_ENC:")) })
        d.waitFor("Points: ${before.size}")
    }

    @Test
    fun plainCsvAndNewerVersionAreRefused() {
        val d = AppDriver(english = true)
        runBlocking { d.viewModel.database!!.detectionDao().insertMileageRefs(listOf(ref("A线", 1.0), ref("A线", 2.0))) }
        val before = d.library()
        d.click("Mapping")
        val rows = "LineName,LineDirection,Latitude,Longitude,MileageValue,MileageText,Features,IsAnchor,CalibratedMileage\n" +
            "\"C线\",\"下行\",31.0,117.0,3.0,\"K3+000\",\"\",0,\n"
        // A plain-text library with a version header is refused, because only encrypted .ptd files
        // are accepted.
        d.importFile(File(d.app.cacheDir, "plain.csv").apply { writeText("#LIBRARY_FORMAT_VERSION=4\n$rows") })
        d.toast("Import failed. Please import an encrypted .ptd file.")
        // An encrypted file declaring version 5 is refused with a version message.
        d.importFile(File(d.app.cacheDir, "v5.ptd").apply { writeText(SecurityUtils.encrypt(d.app, "#LIBRARY_FORMAT_VERSION=5\n$rows")) })
        d.toast("Version Not Supported")
        d.idle(500)
        // Neither refusal leaves a pending import or opens the import dialog.
        assertNull(d.viewModel.pendingImport.value)
        assertFalse(d.has("Import Coordinate Library"))
        assertEquals(before, d.library())
    }
}
