/*
 * Builds one Kodein container when the application starts, binding SharedPreferences from
 * PreferencesUtils as a singleton, and then initializes Firebase. The container lives in a
 * file-level variable that the companion exposes read-only.
 */
package com.garlalin.management.app

import android.app.Application
import android.content.SharedPreferences
import com.google.firebase.FirebaseApp
import com.garlalin.management.utils.PreferencesUtils
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

private lateinit var kodeinStored: DI

class MyApp : Application() {


    companion object {

        var kodein: DI
            get() = kodeinStored
            // Assignments are ignored; the container is only created in onCreate
            set(value) {}
        /**
         * Reading kodein before onCreate has run throws, so callers can check this first.
         */
        val isKodeinInitialized
            get() = ::kodeinStored.isInitialized
    }

    private val settingModule = DI.Module("settings Module") {
        bind<SharedPreferences>() with singleton { PreferencesUtils.getSharedPreferences(applicationContext) }
    }

    override fun onCreate() {
        super.onCreate()
        // If the container already exists, it is kept rather than rebuilt.
        if (!::kodeinStored.isInitialized) {
            kodeinStored = DI {
                import(settingModule)
            }
        }

        FirebaseApp.initializeApp(this)
    }
}
