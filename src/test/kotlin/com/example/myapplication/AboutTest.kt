/*
 * Tests of the About screen, driven through AppDriver in English. openAbout fixes the Android ID
 * so the shown and copied device id are known, goes Config → About, and waits for the auth-code
 * field. activate types into the first text field, presses ACTIVATE and returns the latest toast.
 * The first test starts from a fresh trial; the second backdates the trial start before the screen
 * opens.
 */
package com.example.myapplication

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** About shows the app, the device id and the licence status; codes go through LicenseManager. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    private fun openAbout(): AppDriver {
        // The ID is set before the driver starts, so the device id on screen is this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val d = AppDriver(english = true)
        d.click("Config")
        d.click(Trans.aboutHelp(true))
        d.waitFor(Trans.authCode(true))
        return d
    }

    private fun activate(d: AppDriver, code: String): String? {
        d.type(0, code)
        d.click("ACTIVATE")
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun trialShowsStatusRefusesCodesAndGoesBackToSettings() {
        val d = openAbout()
        val s = d.viewModel.state.value
        assertTrue(s.appVersion.isNotBlank())
        assertTrue(d.has("v" + s.appVersion))
        assertTrue(d.has("TRIAL: 30 days left"))
        assertTrue(d.has("a1b2c3d4e5f60718"))
        d.click("COPY")
        val clip = (d.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("a1b2c3d4e5f60718", clip.getItemAt(0).text.toString())

        assertEquals("Invalid code", activate(d, "ABC"))
        // A well-formed code not made for this device may be refused either as foreign or as
        // invalid; both messages are accepted.
        assertTrue(activate(d, "PRM-1234ABCD") in setOf("Code is for another device", "Invalid code"))
        val after = d.viewModel.state.value
        assertFalse(after.isAuthorized)
        assertTrue(after.isTrial)
        // Refused codes must leave nothing stored under license_code.
        assertNull(d.app.getSharedPreferences("rail_settings", Context.MODE_PRIVATE).getString("license_code", null))
        assertTrue(d.has("TRIAL: 30 days left"))

        d.click("BACK")
        d.waitFor(Trans.sensorAlgo(true))
    }

    @Test
    fun expiredTrialAsksToRegisterAndGoesBackToDetection() {
        // 31 × 86 400 000 ms is 31 days, which puts first_start past the 30-day trial. commit()
        // writes synchronously, so the value is in place before openAbout starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("rail_trial", Context.MODE_PRIVATE).edit()
            .putLong("first_start", System.currentTimeMillis() - 31 * 86_400_000L).commit()
        val d = openAbout()
        assertFalse(d.viewModel.state.value.isTrial)
        assertTrue(d.has(Trans.regPrompt(true)))
        d.click("BACK")
        // With an expired trial, BACK leads to the detection start screen instead of settings.
        d.waitFor(Trans.missionStart(true))
    }
}
