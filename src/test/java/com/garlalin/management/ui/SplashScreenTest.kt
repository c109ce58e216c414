/*
 * Follows a cold start from the launcher. The launcher intent targets SplashScreen, which starts
 * MainActivity and finishes only after 2 s on the main looper. MainActivity then stores the
 * partner's base URL, shows a description naming the partner, loads the sign-in page, registers
 * its JavaScript bridge, and by then has bound the printer service.
 */
package com.garlalin.management.ui

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.garlalin.management.R
import com.garlalin.management.ui.main.MainActivity
import com.garlalin.management.ui.main.getPreferences
import com.garlalin.management.utils.getBaseUrl
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun `the launcher shows the splash for 2 s, then the panel's sign-in page`() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashScreen::class.java.name, launcher.component!!.className)
        val splash = Robolectric.buildActivity(SplashScreen::class.java, launcher).setup().get()

        // The clock runs to 1900 ms with nothing started, then 100 ms more reaches the 2 s delay
        // and the main screen is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val base = "https://vendor.sample-partner.example"
        // The base URL is written to preferences during start-up, not only held in memory.
        assertEquals(base, getBaseUrl(main.getPreferences()))
        assertEquals("Orders of SamplePartner", main.findViewById<TextView>(R.id.vTvDescription).text)
        val webView = shadowOf(main.findViewById<WebView>(R.id.vWebView))
        // The sign-in page is the base URL with /auth appended.
        assertEquals("$base/auth", webView.lastLoadedUrl)
        // The bridge is registered under the name the page calls, checkIsUserLoggedIn.
        assertNotNull(webView.getJavascriptInterface("checkIsUserLoggedIn"))
        assertNotNull(InnerPrinterManager.getInstance().boundService)
    }
}
