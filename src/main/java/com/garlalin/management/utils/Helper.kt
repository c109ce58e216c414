package com.garlalin.management.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Log
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale
import kotlin.math.min

/**
 * Relaunches the app about 100 ms after killing the process. A null context, a missing launch
 * intent or any exception is only logged, and the process keeps running.
 */
fun doRestart(c: Context?) {
    try {
        //check if the context is given
        if (c != null) {
            //fetch the packagemanager so we can get the default launch activity
            // (you can replace this intent with any other activity if you want
            val pm: PackageManager = c.packageManager
            //create the intent with the default start activity for your application
            val mStartActivity = pm.getLaunchIntentForPackage(
                c.packageName
            )
            if (mStartActivity != null) {
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                //create a pending intent so the application is restarted after System.exit(0) was called.
                // We use an AlarmManager to call this intent in 100ms
                val mPendingIntentId = 223344
                val mPendingIntent = PendingIntent
                    .getActivity(
                        c, mPendingIntentId, mStartActivity,
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                val mgr = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC does not wake the device, so a sleeping device fires the alarm late.
                mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
                //kill the application
                System.exit(0)
            } else {
                Log.e("doRestart", "Was not able to restart application, mStartActivity null")
            }
        } else {
            Log.e("doRestart", "Was not able to restart application, Context null")
        }
    } catch (ex: Exception) {
        Log.e("doRestart", "Was not able to restart application")
    }
}

/**
 * Returns -1, 0 or 1. For example "1.2" vs "1.10" gives -1. A non-numeric part counts as -1. When
 * the shared parts are equal, the longer name is newer, so "1.2" vs "1.2.0" gives -1.
 */
fun compareVersionNames(oldVersionName: String, newVersionName: String): Int {
    val oldNumbers: List<String> = oldVersionName.split(".")
    val newNumbers: List<String> = newVersionName.split(".")

    // To avoid IndexOutOfBounds
    val maxIndex: Int = min(oldNumbers.size, newNumbers.size)

    for (i in 0 until maxIndex) {
        val oldVersionPart: Int = oldNumbers[i].toIntOrNull() ?: -1
        val newVersionPart: Int = newNumbers[i].toIntOrNull() ?: -1

        if (oldVersionPart < newVersionPart) {
            return -1
        }

        if (oldVersionPart > newVersionPart) {
            return 1
        }
    }

    // if versions are the same then compare length of version name
    return oldNumbers.size.compareTo(newNumbers.size)
}

fun String.parseToDateTimeToStringWithDateAndTime(): String {
    // Tries the fixed UTC-style pattern first, then falls back to Joda's ISO parser. Input neither
    // accepts still throws.
    val postDate = try {
        DateTime.parse(this, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"))
    } catch (e: Exception) {
        DateTime.parse(this)
    }

    val formattedDay = postDate.dayOfMonth.toString().toDoubleDigit()
    val formattedMonth = postDate.monthOfYear.toString().toDoubleDigit()
    val formattedYear = postDate.year.toString().toDoubleDigit()
    val hours = postDate.hourOfDay.toString().toDoubleDigit()
    val minutes = postDate.minuteOfHour.toString().toDoubleDigit()

    // Result looks like "dd/MM/yyyy HH:mm", without seconds.
    return "$formattedDay/$formattedMonth/$formattedYear $hours:$minutes"
}

/**
 * Left-pads with zeros to two characters and never truncates. "7" becomes "07", and "123" stays
 * unchanged.
 */
fun String.toDoubleDigit(): String = buildString {
    val maxDigits = 2
    val missingZeros = maxOf(0, maxDigits - this@toDoubleDigit.length)
    append("0".repeat(missingZeros))
    append(this@toDoubleDigit)
}

fun getLocalizedResources(context: Context, desiredLocale: Locale): Resources {
    // Works on a copy, so the passed context's configuration stays unchanged.
    val conf = Configuration(context.resources.configuration)
    conf.setLocale(desiredLocale)
    val localizedContext = context.createConfigurationContext(conf)
    return localizedContext.resources
}
