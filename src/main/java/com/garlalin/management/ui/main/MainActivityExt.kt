package com.garlalin.management.ui.main

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import com.garlalin.management.utils.PreferencesUtils

private const val SAFE_CLICK_INTERVAL_MILLISECONDS = 1000L

/**
 * Clicks that come within a second of the last handled one are ignored.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    var lastClickAt = -SAFE_CLICK_INTERVAL_MILLISECONDS
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickAt >= SAFE_CLICK_INTERVAL_MILLISECONDS) {
            lastClickAt = now
            onSafeClick(view)
        }
    }
}

fun Context.getPreferences(): SharedPreferences = PreferencesUtils.getSharedPreferences(this)

/**
 * The device token is the device's ANDROID_ID; both tokens go to the page.
 */
suspend fun sendFirebaseTokens(activity: MainActivity, token: String) {
    val deviceToken = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
    activity.sendDeviceAndFirebaseTokens(deviceToken.orEmpty(), token)
}
