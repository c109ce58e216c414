/*
 * Small Context and View helpers: checking whether a named process is in the foreground,
 * converting dp to pixels, and clipping a view to rounded corners.
 */
package com.garlalin.management.ext

import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

fun Context.isAppRunning(packageName: String): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val procInfos = activityManager.runningAppProcesses
    // The list can be null. The first process with a matching name decides the result, so a
    // background match returns false.
    procInfos?.forEach { processInfo ->
        if (processInfo.processName == packageName) {
            return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
    return false
}

/**
 * Uses the system display density and truncates the result. For example, 10 dp at density 2.75 is
 * 27.5, which becomes 27.
 */
fun Int.dpToPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun View.clipAllCorners(curveRadius: Int) {
    val curveRadiusFloat = curveRadius.toFloat()

    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, curveRadiusFloat)
        }
    }
}
