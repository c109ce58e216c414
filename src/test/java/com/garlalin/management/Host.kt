package com.garlalin.management

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.garlalin.management.ui.main.MainActivity
import com.garlalin.management.ui.main.WebAppInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

/** The page's side of the WebView: it keeps every script evaluated in it, in order. */
@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** What the tests play of the host: starting screens, the page and the main looper. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Starts the main screen with the notification permission granted, as it is once asked. */
    fun startMain(intent: Intent = MainActivity.getIntent(app)): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** The ring sound's data, as the media player would read it from R.raw.ring. */
    fun ringData() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

    /**
     * A new process: MyApp keeps its DI container for the life of the process, and Robolectric
     * keeps statics from test to test, so this builds it anew over this test's application.
     */
    fun newProcess() {
        Class.forName("com.garlalin.management.app.MyAppKt").getDeclaredField("kodeinStored")
            .apply { isAccessible = true }.set(null, null)
        app.onCreate()
    }

    fun webView(main: MainActivity): ShadowWebView = shadowOf(main.findViewById<WebView>(R.id.vWebView))

    /** The bridge object, as the page reaches it. */
    fun bridge(main: MainActivity) = webView(main).getJavascriptInterface("checkIsUserLoggedIn") as WebAppInterface

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Runs the main looper until [done] holds, for work that other threads post to it. */
    fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("not done in 5 s")
    }
}
