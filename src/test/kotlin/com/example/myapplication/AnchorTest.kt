/*
 * Tests of manual anchor entry on the Mapping screen. start seeds 21 reference points of one line
 * straight into the DAO, at latitude 30.0 + i·0.0005 and mileage 10.0 + i·0.0555 km, so i = 10
 * lies at 30.005 N and 10.555 km. submit fills the INSERT ANCHOR form by field index (0 name, 1
 * mileage, 3 latitude, 4 longitude), picks Down, and makes sure current GPS is off so the typed
 * position is used. The test checks the mismatch confirmation, sharing, paging and deletion; blank
 * required fields must insert nothing.
 */
package com.example.myapplication

import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Anchors at known kilometre posts, typed in the INSERT ANCHOR form. */
@RunWith(RobolectricTestRunner::class)
class AnchorTest {
    private val line = "京沪线"

    /** A 1.1 km library of the line (down, K10+000 at 30.0 N), then the Library screen. */
    private fun start(): AppDriver {
        val d = AppDriver(english = true)
        runBlocking {
            d.viewModel.database!!.detectionDao().insertMileageRefs((0..20).map { i ->
                MileageReference(lineName = line, latitude = 30.0 + i * 0.0005, longitude = 120.0,
                    mileageValue = 10.0 + i * 0.0555, mileageText = MileageUtils.formatMileage(10.0 + i * 0.0555))
            })
        }
        d.click("Mapping")
        return d
    }

    private fun anchors(d: AppDriver) = runBlocking { d.viewModel.database!!.detectionDao().getAllAnchorPoints() }

    private fun submit(d: AppDriver, name: String, km: String, lat: String) {
        d.type(0, name)
        d.type(1, km)
        d.click("Down")
        // toggle() flips the flag, so it is pressed only when GPS use is on.
        if (d.viewModel.manualAnchorForm.value.useCurrentGps) d.toggle()
        d.type(3, lat)
        d.type(4, "120.0")
        d.click("INSERT ANCHOR")
    }

    @Test
    fun anchorsAreCheckedInsertedListedDeletedAndShared() {
        val d = start()
        d.click("INSERT ANCHOR")
        submit(d, line, "10.555", "30.005") // agrees with the library there
        d.idleUntil("anchor inserted") { anchors(d).size == 1 }
        d.click("INSERT ANCHOR")
        submit(d, line, "15.83", "30.0075") // 5 km off
        // A mileage far from the library's value at that position asks for confirmation instead of
        // being inserted.
        d.waitFor("CONFIRM MILEAGE")
        d.click("Cancel")
        d.click("INSERT ANCHOR")
        submit(d, line, "15.83", "30.0075")
        d.waitFor("Your input: K15+830")
        d.click("CONFIRM")
        // The confirmed anchor keeps the typed 15.83 km, not the library's value at that position.
        d.idleUntil("confirmed anchor") { anchors(d).any { it.mileageValue == 15.83 } }
        assertEquals(2, anchors(d).size) // the cancelled one was never inserted
        // Both anchors carry the line and the direction chosen by Down, and are flagged as
        // anchors.
        assertTrue(anchors(d).all { it.lineName == line && it.lineDirection == "下行" && it.isAnchor })

        // Ten more anchors on a second line, inserted straight into the DAO, make twelve anchors
        // in all.
        runBlocking {
            d.viewModel.database!!.detectionDao().insertMileageRefs((1..10).map { i ->
                MileageReference(lineName = "沪昆线", latitude = 28.0 + i * 0.01, longitude = 115.0, mileageValue = i.toDouble(),
                    mileageText = MileageUtils.formatMileage(i.toDouble()), isAnchor = true)
            })
        }
        d.click("SHARE ANCHORS")
        d.idleUntil("share started") { shadowOf(d.activity).peekNextStartedActivity() != null }
        val send = shadowOf(d.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM))
        // Each of the twelve anchors must appear in the shared file as a line containing a closing
        // quote followed by ,1,.
        assertEquals(12, File(d.activity.cacheDir, "anchors.csv").readLines().count { it.contains("\",1,") })
        d.click("ALL ANCHORS")
        // Twelve anchors fill more than one page of the list.
        d.waitFor("Page 1 / 2")
        d.click(">")
        d.waitFor("Page 2 / 2")
        d.click("Delete")
        // The first Delete records the chosen anchor in dialogState and opens the confirm dialog,
        // so its id can be read before confirming.
        val (id, _, _) = d.viewModel.dialogState.value.anchorToDelete!!
        d.waitFor("Confirm Delete")
        d.click("Delete")
        // One of the twelve is gone, and the id check below makes sure it is the one that was
        // chosen.
        d.idleUntil("anchor deleted") { anchors(d).size == 11 }
        assertTrue(anchors(d).none { it.id == id })
    }

    @Test
    fun emptyLineOrMileageInsertsNothing() {
        val d = start()
        d.click("INSERT ANCHOR")
        submit(d, "", "10.555", "30.005")
        // A blank line name is refused with a toast that mentions the field is required; a blank
        // mileage is refused the same way.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("required"))
        ShadowToast.reset()
        submit(d, line, "", "30.005")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("required"))
        assertTrue(d.viewModel.dialogState.value.showManualAnchor) // the form stays open to be mended
        // The half-second idle lets any insert still in flight finish before the empty check.
        d.idle(500)
        assertTrue(anchors(d).isEmpty())
    }
}
