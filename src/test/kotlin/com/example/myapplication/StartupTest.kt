/*
 * Covers first start: refusing privacy consent finishes the activity, while agreeing stores
 * has_consented and leads, without the permission, to the rationale and then the system request
 * for fine location. After the activity is destroyed, no service connection may remain bound. A
 * second start with permission must skip the privacy dialog, show a GPS fix's speed and switch to
 * English. A third start leaves both preferences as stored, so it must open in English without
 * asking for consent again.
 */
package com.example.myapplication

import android.Manifest
import android.content.Context
import android.location.LocationManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Privacy consent, location permission, service state on screen, language switch. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @Test
    fun refusingPrivacyClosesTheApp() {
        // english defaults to false, so the dialog is matched by its Chinese title.
        val d = AppDriver(consented = false)
        d.waitFor(Trans.privacyTitle(false))
        d.click(Trans.refuse(false))
        assertTrue(d.activity.isFinishing)
    }

    @Test
    fun consentPermissionLocationAndLanguageAreRemembered() {
        val d = AppDriver(consented = false, permission = false)
        d.click(Trans.agree(false))
        assertTrue(d.app.getSharedPreferences("rail_settings", Context.MODE_PRIVATE).getBoolean("has_consented", false))
        // Without permission: rationale, then the system request.
        d.click(Trans.gotIt(false))
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(d.activity).lastRequestedPermission.requestedPermissions)
        d.controller.pause().stop().destroy()
        // Destroying the activity must leave no service connection bound.
        assertTrue(shadowOf(d.activity.application).boundServiceConnections.isEmpty())

        // With permission the service listens to GPS and a fix reaches the screen.
        val d2 = AppDriver(consented = true, permission = true)
        assertTrue(d2.texts().toString(), !d2.has(Trans.privacyTitle(false)))
        val lm = d2.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        d2.idleUntil("GPS listener") { shadowOf(lm).getLocationUpdateListeners().isNotEmpty() }
        d2.gps(30.0, 120.0, speed = 10f)
        // A speed of 10 m/s is shown as 10 * 3.6 = 36.0 km/h.
        d2.waitFor("36.0 km/h")
        d2.click("EN")
        d2.waitFor(Trans.missionStart(true))
        d2.controller.pause().stop().destroy()

        // null leaves the consent and the language that the previous start stored.
        val d3 = AppDriver(consented = null, english = null)
        d3.waitFor(Trans.missionStart(true))
        assertTrue(!d3.has(Trans.privacyTitle(true)))
    }
}
