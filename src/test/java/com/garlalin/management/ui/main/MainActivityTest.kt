/*
 * Checks MainActivity's web panel in five areas: the URL it opens from an intent, how its
 * WebViewClient splits links between the panel host and outside apps, the 24-hour and on-resume
 * reloads, the no-internet cover, and the order of the notification and overlay prompts. Most
 * tests start the screen through Host and read lastLoadedUrl and reloadInvocations from
 * Host.webView. Tests that must drive pause, resume or destroy build their own Robolectric
 * controller instead. Time is simulated by idling the main looper, so a 24-hour timer runs in no
 * real time.
 */
package com.garlalin.management.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.garlalin.management.Host
import com.garlalin.management.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

const val BASE = "https://vendor.sample-partner.example"

/**
 * Reads the private vendorId field by reflection. It holds the number taken from a /vendor/<n>/
 * link, or null, and WebAppInterfaceTest uses it too.
 */
fun vendorId(main: MainActivity) =
    MainActivity::class.java.getDeclaredField("vendorId").apply { isAccessible = true }.get(main)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun idleFor(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun `an order link opens that order's page, and a link to another host is ignored`() {
        val order = Host.startMain(MainActivity.getIntent(Host.app, "/vendor/7/orders?order=42"))
        assertEquals("$BASE/vendor/7/orders?order=42", Host.webView(order).lastLoadedUrl)

        val other = Host.startMain(MainActivity.getIntent(Host.app, "@elsewhere.example/orders"))
        assertEquals("$BASE/auth", Host.webView(other).lastLoadedUrl)
    }

    @Test
    fun `panel links load in place and read the vendor, other hosts open outside`() {
        val main = Host.startMain()
        val webView = main.findViewById<WebView>(R.id.vWebView)
        val client = Host.webView(main).webViewClient

        // A link on BASE returns true but is loaded by the screen itself. It records vendor 9 from
        // /vendor/9/ and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "$BASE/vendor/9/orders"))
        assertEquals("$BASE/vendor/9/orders", Host.webView(main).lastLoadedUrl)
        assertEquals("9", vendorId(main))
        assertNull(Host.nextStarted())

        // A link to any other host also returns true, but it leaves the panel where it was and
        // hands the URL to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example/place"))
        assertEquals("$BASE/vendor/9/orders", Host.webView(main).lastLoadedUrl)
        val outside = Host.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://maps.example/place", outside.dataString)

        val progress = main.findViewById<View>(R.id.vProgressBar)
        client.onPageStarted(webView, "$BASE/vendor/9/orders", null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(webView, "$BASE/vendor/9/orders")
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun `each panel link restarts the 24 h reload timer, which ends with the screen`() {
        val main = Host.startMain()
        val webView = main.findViewById<WebView>(R.id.vWebView)
        // Worked timeline: the link at hour 23 restarts the timer, so at hour 46 only 23 hours
        // have passed and nothing reloads. At hour 47 the full 24 hours are reached and reload
        // runs exactly once.
        idleFor(Duration.ofHours(23))
        Host.webView(main).webViewClient.shouldOverrideUrlLoading(webView, "$BASE/vendor/9/orders")
        idleFor(Duration.ofHours(23))
        assertEquals(0, Host.webView(main).reloadInvocations)
        idleFor(Duration.ofHours(1))
        assertEquals(1, Host.webView(main).reloadInvocations)

        // A separate controller lets this screen be destroyed. A whole 24 hours then passes with
        // no reload, so the timer ends with the screen.
        val closed = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(Host.app)).setup()
        Host.webView(closed.get()).webViewClient.shouldOverrideUrlLoading(closed.get().findViewById(R.id.vWebView), "$BASE/vendor/9/orders")
        closed.pause().stop().destroy()
        idleFor(Duration.ofHours(24))
        assertEquals(0, Host.webView(closed.get()).reloadInvocations)
    }

    @Test
    fun `coming back reloads the page, but not the sign-in page`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(Host.app))
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = controller.setup().get()
        // The first page is the sign-in page, so resuming there does not reload. After a vendor
        // page is loaded, the same pause and resume reloads once.
        controller.pause().resume()
        assertEquals(0, Host.webView(main).reloadInvocations)

        main.findViewById<WebView>(R.id.vWebView).loadUrl("$BASE/vendor/9/orders")
        controller.pause().resume()
        assertEquals(1, Host.webView(main).reloadInvocations)
    }

    @Test
    fun `losing the connection shows the no-internet cover, and its return reloads the page`() {
        val main = Host.startMain()
        val cover = main.findViewById<View>(R.id.vSplashInternet)
        val connectivity = shadowOf(Host.app.getSystemService(ConnectivityManager::class.java))

        // A null active network means no connection. The broadcast is handled on the main looper,
        // so the looper is idled before the cover is checked.
        connectivity.setActiveNetworkInfo(null)
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, cover.visibility)
        // Going offline only shows the cover; the page reloads only when the connection returns.
        assertEquals(0, Host.webView(main).reloadInvocations)

        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, cover.visibility)
        assertEquals(1, Host.webView(main).reloadInvocations)
    }

    @Test
    fun `the notification permission is asked first, then overlays, whose settings close the prompt`() {
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(Host.app)).setup().get()
        // Setup asks for POST_NOTIFICATIONS alone. The overlay prompt waits for that answer, so no
        // dialog exists yet.
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertNull(ShadowDialog.getLatestDialog())

        // Even a denial moves on to the overlay prompt.
        main.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.vBtnOk).performClick()
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        assertEquals("package:${main.packageName}", settings.intent.dataString)

        // Any result from the overlay settings, here a cancel, closes the prompt.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun `no overlay prompt once overlays are allowed`() {
        // With overlays already allowed, starting the screen shows no dialog at all.
        ShadowSettings.setCanDrawOverlays(true)
        Host.startMain()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
