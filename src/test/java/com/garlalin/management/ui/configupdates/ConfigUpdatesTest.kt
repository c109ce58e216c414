/*
 * Tests the two screens that the config gates open. The update screen shows either the texts and
 * link from its intent or the default strings and the store link. Its button starts an ACTION_VIEW
 * intent, and back does not close it. The restart screen schedules an RTC alarm that relaunches
 * SplashScreen, then ends the process with status 0. A SecurityManager catches that exit so the
 * test JVM survives.
 */
package com.garlalin.management.ui.configupdates

import android.app.AlarmManager
import android.content.Intent
import android.widget.TextView
import com.garlalin.management.Host
import com.garlalin.management.R
import com.garlalin.management.ui.SplashScreen
import com.garlalin.management.ui.configupdates.restartapp.RestartAppActivity
import com.garlalin.management.ui.configupdates.updateapp.UpdateAppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class ConfigUpdatesTest {

    /**
     * The store link is the market URI for the app's package, used whenever no usable custom link
     * is given.
     */
    private val store = "market://details?id=com.garlalin.management"

    /** Opens the update screen, checks its texts, taps its button; where the tap led. */
    private fun update(intent: Intent, description: String, button: String): String? {
        val screen = Robolectric.buildActivity(UpdateAppActivity::class.java, intent).setup().get()
        assertEquals(description, screen.findViewById<TextView>(R.id.vTvDescription).text)
        val tap = screen.findViewById<TextView>(R.id.vTvUpdateApp)
        assertEquals(button, tap.text)
        tap.performClick()
        // Back is ignored, so the only way off the update screen is through its button.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        return Host.nextStarted()!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString
    }

    @Test
    fun `the update screen shows the custom text and link, or the plain store prompt`() {
        val custom = UpdateAppActivity.getIntent(Host.app, "Please update", "Go", "https://example.com/app")
        assertEquals("https://example.com/app", update(custom, "Please update", "Go"))
        val bare = UpdateAppActivity.getIntent(Host.app, "Please update", "Go", "example.com/app")
        assertEquals("http://example.com/app", update(bare, "Please update", "Go"))

        // An intent with no extras shows the default info text and button, and leads to the store.
        val plain = Intent(Host.app, UpdateAppActivity::class.java)
        val info = Host.app.getString(R.string.update_app_info)
        assertEquals(store, update(plain, info, Host.app.getString(R.string.update_app)))
    }

    @Test
    fun `a custom update screen falls back to the default texts and to the store`() {
        // Empty texts fall back to the defaults. "not a link" is rejected and the store is used,
        // while "example.com/app" above was accepted.
        val blank = UpdateAppActivity.getIntent(Host.app, "", "", "not a link")
        val info = Host.app.getString(R.string.update_app_info)
        assertEquals(store, update(blank, info, Host.app.getString(R.string.update_app)))
    }

    @Test
    fun `the restart button schedules the relaunch and ends the process`() {
        val screen = Robolectric.buildActivity(RestartAppActivity::class.java).setup().get()
        var exitStatus: Int? = null
        // checkPermission allows everything else. checkExit records the status and throws, which
        // stops System.exit before it ends the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("the test stops the exit")
            }
        })
        try {
            screen.findViewById<TextView>(R.id.vTvRestartApp).performClick()
        } finally {
            // The finally block restores the previous manager even when the click throws, so later
            // tests can exit normally.
            System.setSecurityManager(null)
        }
        assertEquals(0, exitStatus)
        // The relaunch is an RTC alarm whose pending intent targets SplashScreen, so the app
        // starts again through its splash.
        val relaunch = shadowOf(Host.app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, relaunch.type)
        assertEquals(SplashScreen::class.java.name, shadowOf(relaunch.operation).savedIntent.component!!.className)

        // Back is ignored here too; the restart button is the only way out.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
    }
}
