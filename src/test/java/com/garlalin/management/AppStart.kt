package com.garlalin.management

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in its host, as a launcher would, and prints what the screen shows once the
 * splash has passed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val screen = launch(shadowOf(splash).nextStartedActivity)
        println("Screen: ${screen.javaClass.name}")
        println("Description: ${screen.findViewById<TextView>(R.id.vTvDescription).text}")
        println("WebView loads: ${shadowOf(screen.findViewById<WebView>(R.id.vWebView)).lastLoadedUrl}")
    }

    private fun launch(intent: Intent): Activity = Robolectric.buildActivity(
        Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent
    ).setup().get()
}
