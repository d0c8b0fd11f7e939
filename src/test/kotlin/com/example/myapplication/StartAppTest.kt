/*
 * Opens the app on a fixed 400x800 dp xhdpi screen with native graphics and visits five screens
 * through its own buttons. For each screen, visit waits for a marker text, saves a PNG capture
 * that must not be blank, and prints the distinct texts on screen.
 */
package com.example.myapplication

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start command: opens the app and visits every screen through its own navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartAppTest {
    @Test
    fun startsAndShowsEveryScreen() {
        val d = AppDriver(english = true)
        fun visit(name: String, open: () -> Unit, expect: String) {
            open()
            d.waitFor(expect)
            d.capture(name)
            println("== $name: ${d.texts().distinct()}")
        }
        visit("detection", { d.click("Real-time") }, "MISSION START")
        visit("library", { d.click("Mapping") }, "New Mapping Session")
        visit("history", { d.click("Ledger") }, "DETECTION LEDGER")
        visit("settings", { d.click("Config") }, "SENSOR & ALGORITHM")
        visit("about", { d.click("ABOUT & HELP") }, "Auth Code")
    }
}
