/*
 * Tests the remote-config gates that run as MainActivity starts. Each test begins in a new process
 * with a fresh DI container, and RemoteConfigServer serves the values that gate sets. The gates
 * run in a fixed order. An alarm for this app version opens the custom update screen. A higher
 * minimum version opens the plain update screen. A changed vendor URL is stored and opens the
 * restart screen. An alarm that is malformed or for another version falls through to the later
 * gates.
 */
package com.garlalin.management.ui

import android.content.Intent
import android.os.Looper
import com.garlalin.management.Host
import com.garlalin.management.RemoteConfigServer
import com.garlalin.management.ui.configupdates.restartapp.RestartAppActivity
import com.garlalin.management.ui.configupdates.updateapp.UpdateAppActivity
import com.garlalin.management.ui.main.BASE
import com.garlalin.management.ui.main.getPreferences
import com.garlalin.management.utils.getBaseUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The remote-config gates that every screen runs as it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RemoteConfigServer::class], instrumentedPackages = ["com.google.firebase.remoteconfig"])
class BaseActivityTest {

    /**
     * The alarm's version 1.38.1 must equal the app's own version for the alarm to fire; the last
     * test swaps in 1.38.0 and shows it then falls through.
     */
    private val alarm = """{"alarm_android":true,"alarm_version_android":"1.38.1","alarm_subtitle_android":"Please update",
        "alarm_btn_title_android":"Go","alarm_link_android":"https://example.com/app"}"""

    /** Starts the main screen with these remote values; the screen it then opened, if any. */
    private fun gate(vararg values: Pair<String, String>): Intent? {
        // The map is replaced on every call, and any key missing from it reads as an empty string,
        // which disables that gate.
        RemoteConfigServer.values = values.toMap()
        val main = Host.startMain()
        shadowOf(Looper.getMainLooper()).idle()
        val next = Host.nextStarted()
        // The rule is that a gate which opens a screen also finishes the main screen, and a main
        // screen with no gate firing stays open.
        assertEquals(next != null, main.isFinishing)
        return next
    }

    /**
     * A new process each time, so one test's stored base URL or container state never carries into
     * the next.
     */
    @Before
    fun newProcess() = Host.newProcess()

    private fun Intent?.opens(screen: Class<*>) = assertEquals(screen.name, this?.component?.className)

    private fun Intent.isCustom() = getBooleanExtra("IS_CUSTOM_SCREEN", false)

    @Test
    fun `an alarm for this version opens the custom update screen`() {
        val update = gate("taxif_alarm_android" to alarm)!!
        update.opens(UpdateAppActivity::class.java)
        assertTrue(update.isCustom())
        assertEquals("Please update", update.getStringExtra("DESCRIPTION"))
        assertEquals("Go", update.getStringExtra("BTN_TITLE"))
        assertEquals("https://example.com/app", update.getStringExtra("BTN_LINK"))
    }

    @Test
    fun `a higher minimum version opens the update screen`() {
        val update = gate("taxif_minAppVersion_android" to "1.39.0")!!
        update.opens(UpdateAppActivity::class.java)
        assertFalse(update.isCustom())
        assertNull(gate("taxif_minAppVersion_android" to "1.38.1"))
        // Versions are compared part by part as numbers: 1.9.9 is lower than 1.38.1 because 9 is
        // less than 38, although the string "1.9.9" sorts after "1.38.1".
        assertNull(gate("taxif_minAppVersion_android" to "1.9.9"))
    }

    @Test
    fun `a changed vendor URL is stored and opens the restart screen`() {
        gate("taxif_vendor_url_android" to "https://vendor.other.example").opens(RestartAppActivity::class.java)
        // The new URL replaces the stored base URL before the restart, so the relaunched app
        // starts on it.
        assertEquals("https://vendor.other.example", getBaseUrl(Host.app.getPreferences()))
    }

    @Test
    fun `the same or an empty vendor URL changes nothing`() {
        assertNull(gate("taxif_vendor_url_android" to BASE))
        assertNull(gate("taxif_vendor_url_android" to ""))
        // The stored base URL is still the one set at start, since neither value counted as a
        // change.
        assertEquals(BASE, getBaseUrl(Host.app.getPreferences()))
    }

    @Test
    fun `the alarm goes first, and one for another version or malformed falls through`() {
        // The alarm wins even though a minimum version of 2.0 would also force an update.
        assertTrue(gate("taxif_alarm_android" to alarm, "taxif_minAppVersion_android" to "2.0")!!.isCustom())
        val other = alarm.replace("1.38.1", "1.38.0")
        // An alarm for 1.38.0 is ignored, so the vendor URL gate runs and opens the restart
        // screen.
        gate("taxif_alarm_android" to other, "taxif_vendor_url_android" to "https://b.example").opens(RestartAppActivity::class.java)
        // JSON that cannot be parsed is skipped, and the minimum-version gate then opens the plain
        // update screen.
        assertFalse(gate("taxif_alarm_android" to "{oops", "taxif_minAppVersion_android" to "2.0")!!.isCustom())
    }
}
