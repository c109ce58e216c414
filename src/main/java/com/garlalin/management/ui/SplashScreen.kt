/*
 * Launch activity that shows the system splash screen for two seconds, then opens MainActivity and
 * finishes itself.
 */
package com.garlalin.management.ui

import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.garlalin.management.R
import com.garlalin.management.ui.main.MainActivity

class SplashScreen : AppCompatActivity(R.layout.activity_splash_screen) {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so that the splash theme is applied.
        val screen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Always true, so the splash stays up until the delayed start replaces this activity.
        screen.setKeepOnScreenCondition { true }
        Handler().postDelayed({
            startActivity(MainActivity.getIntent(this))
            finish()
        }, 2000)
    }
}
