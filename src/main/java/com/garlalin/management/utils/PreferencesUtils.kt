/*
 * Reads and writes the base URL and the partner code in one private SharedPreferences file. Each
 * getter returns an empty string when its key is unset. Each setter uses apply(), so the disk
 * write happens in the background, while later reads in the process see the new value at once.
 */
package com.garlalin.management.utils

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtils {
    private const val PREFERENCES_NAME = "management_preferences"
    const val BASE_URL = "BASE_URL"
    const val PARTNER_CODE = "PARTNER_CODE"

    fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}

fun getBaseUrl(preferences: SharedPreferences): String =
    preferences.getString(PreferencesUtils.BASE_URL, "").orEmpty()

fun setBaseUrl(preferences: SharedPreferences, url: String) =
    preferences.edit().putString(PreferencesUtils.BASE_URL, url).apply()

// The same two, as BaseActivity calls them
@JvmName("getBaseUrlOf")
fun SharedPreferences.getBaseUrl(): String = getBaseUrl(this)

/**
 * The JvmName is required: as an extension this compiles to setBaseUrl(SharedPreferences, String),
 * which is the same JVM signature as the top-level setter.
 */
@JvmName("setBaseUrlOf")
fun SharedPreferences.setBaseUrl(url: String) = setBaseUrl(this, url)

fun getPartnerCode(preferences: SharedPreferences): String =
    preferences.getString(PreferencesUtils.PARTNER_CODE, "").orEmpty()

fun setPartnerCode(preferences: SharedPreferences, partnerCode: String) =
    preferences.edit().putString(PreferencesUtils.PARTNER_CODE, partnerCode).apply()
