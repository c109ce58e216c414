/*
 * Base for the app's activities. It fixes the order of subclass creation hooks and then checks
 * Firebase Remote Config. After a successful fetch, three checks run in turn: an alarm notice, a
 * minimum version and a base URL change. The first one that fires starts its screen and finishes
 * this activity, which skips the later checks. Subclasses also get shared toast, keyboard and
 * runtime-permission helpers.
 */
package com.garlalin.management.ui

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.garlalin.management.BuildConfig
import com.garlalin.management.app.MyApp
import com.garlalin.management.ui.configupdates.restartapp.RestartAppActivity
import com.garlalin.management.ui.configupdates.updateapp.UpdateAppActivity
import com.garlalin.management.utils.OnPermissionsListener
import com.garlalin.management.utils.compareVersionNames
import com.garlalin.management.utils.getBaseUrl
import com.garlalin.management.utils.setBaseUrl
import com.sembozdemir.permissionskt.askPermissions
import com.sembozdemir.permissionskt.handlePermissionsResult
import org.json.JSONObject
import org.kodein.di.instance

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Resolved lazily from the app-wide Kodein container on first access; the base URL check reads
     * and writes it.
     */
    protected val preferences: SharedPreferences by MyApp.kodein.instance()

    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * Runs before setContentView, for work that must come before the layout is inflated; it is
     * empty by default.
     */
    open fun onPreCreate() {

    }

    abstract fun onCreateActivity(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onPreCreate()
        setContentView(getLayoutId())
        onCreateActivity(savedInstanceState)
        // Runs after the subclass setup, so a redirect can finish an activity that is already
        // initialised.
        loadRemoteConfig()
    }

    private fun loadRemoteConfig() {
        val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Debug builds fetch on every launch, while release builds reuse cached values for up
            // to an hour.
            minimumFetchIntervalInSeconds = if (BuildConfig.DEBUG) {
                0
            } else {
                3600
            }
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The listener is bound to this activity's lifecycle, and a failed fetch simply leaves
        // everything as it is.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    checkRemoteConfigs(remoteConfig)
                }
            }
    }

    private fun checkRemoteConfigs(remoteConfig: FirebaseRemoteConfig) {
        // Each check returns true when it has navigated away, and that stops the remaining checks.
        if (checkAlarmVersion(remoteConfig["taxif_alarm_android"].asString())) return
        if (checkRemoteMinVersion(remoteConfig.getString("taxif_minAppVersion_android"))) return
        checkRemoteBaseUrl(remoteConfig.getString("taxif_vendor_url_android"))
    }

    private fun checkAlarmVersion(alarmJson: String?): Boolean {
        var isAlarm = false
        // Skipped when remote config is disabled for this build or the JSON value is null or
        // empty.
        if (BuildConfig.REMOTE_CONFIG_ENABLED == true && !alarmJson.isNullOrEmpty()) {
            // Malformed JSON or a value of the wrong type throws, is ignored, and leaves the
            // result false.
            try {
                val json = JSONObject(alarmJson)
                // Missing keys default to false or to empty strings, so partial JSON still works.
                val alarmAndroid = if (json.has("alarm_android")) json.getBoolean("alarm_android") else false
                val alarmVersionAndroid = if (json.has("alarm_version_android")) json.getString("alarm_version_android") else ""
                val alarmSubtitleAndroid = if (json.has("alarm_subtitle_android")) json.getString("alarm_subtitle_android") else ""
                val alarmBtnTitleAndroid = if (json.has("alarm_btn_title_android")) json.getString("alarm_btn_title_android") else ""
                val alarmLinkAndroid = if (json.has("alarm_link_android")) json.getString("alarm_link_android") else ""
                // Fires only when the alarm is on and its version equals the hard-coded version
                // literal. For example, {"alarm_android":true,"alarm_version_android":"1.38.1"}
                // opens the update screen with the subtitle, button title and link.
                if (alarmAndroid && alarmVersionAndroid == "1.38.1") {
                    navigateToUpdateApp(
                        description = alarmSubtitleAndroid,
                        btnTitle = alarmBtnTitleAndroid,
                        btnLink = alarmLinkAndroid,
                    )
                    isAlarm = true
                }
            } catch (_: Throwable) { }
        }
        return isAlarm
    }

    private fun checkRemoteMinVersion(version: String): Boolean {
        var isUpdate = false
        if (BuildConfig.REMOTE_CONFIG_ENABLED == true) {
            // Only a -1 result from compareVersionNames opens the plain update screen; any other
            // result moves on to the URL check.
            when (compareVersionNames("1.38.1", version)) {
                -1 -> {
                    navigateToUpdateApp()
                    isUpdate = true
                }
            }
        }
        return isUpdate
    }

    private fun checkRemoteBaseUrl(url: String): Boolean {
        var isUpdate = false
        if (BuildConfig.REMOTE_CONFIG_ENABLED == true) {
            val baseUrl = preferences.getBaseUrl()
            // Updates only when a URL is already stored and the remote one is non-empty and
            // different. With A stored and B remote, B is saved and the restart screen opens. An
            // empty remote value, or one equal to A, changes nothing.
            if (baseUrl.isNullOrEmpty().not() && url != preferences.getBaseUrl() && url.isNotEmpty()) {
                preferences.setBaseUrl(url)
                navigateToAppReopen()
                isUpdate = true
            }
        }
        return isUpdate
    }

    /**
     * Each navigation helper finishes the current activity so that Back does not return to it.
     */
    private fun navigateToAppReopen() {
        startActivity(Intent(this, RestartAppActivity::class.java))
        finish()
    }

    private fun navigateToUpdateApp(description: String, btnTitle: String, btnLink: String) {
        startActivity(UpdateAppActivity.getIntent(this, description, btnTitle, btnLink))
        finish()
    }

    private fun navigateToUpdateApp() {
        startActivity(Intent(this, UpdateAppActivity::class.java))
        finish()
    }

    fun showMessage(@StringRes resId: Int) {
        Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show()
    }

    fun hideKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view there is no window token, so nothing is hidden.
        val windowToken = currentFocus?.windowToken
        if (windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    fun showMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun requestPermissions(vararg permissions: String,
                           listener: OnPermissionsListener) {
        // Results come back through onRequestPermissionsResult below, and onDenied's argument is
        // handed to the listener unchanged.
        askPermissions(*permissions) {
            onGranted { listener.onGranted() }
            onDenied { listener.onDenied(it) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode,
            permissions,
            grantResults)
        // This forwarding lets the permissions library match the result and run the callbacks
        // registered in requestPermissions; without it those callbacks never fire.
        handlePermissionsResult(requestCode,
            permissions,
            grantResults)
    }

    /**
     * Reports only the current grant state and never triggers a request.
     */
    fun isPermissionGranted(permission: String) =
        ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED

}
