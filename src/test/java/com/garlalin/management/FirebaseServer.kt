package com.garlalin.management

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.atomic.AtomicInteger

/**
 * Firebase's servers, which these machines can't reach: the FCM token, and the values that a
 * successful remote config fetch returns. Tests that use them name these shadows and instrument
 * the Firebase package that each one shadows.
 */
@Implements(FirebaseMessaging::class)
class FcmTokenServer {
    companion object {
        /** Each token request gets a new token: "fcm-token-<number of the request>". */
        val requests = AtomicInteger()
    }

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult("fcm-token-${requests.incrementAndGet()}")
}

@Implements(FirebaseRemoteConfig::class)
class RemoteConfigServer {
    companion object {
        var values = mapOf<String, String>()
    }

    @Implementation
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    @Implementation
    fun getString(key: String): String = values[key].orEmpty()

    @Implementation
    fun getValue(key: String): FirebaseRemoteConfigValue = object : FirebaseRemoteConfigValue {
        override fun asString() = getString(key)
        override fun asLong() = asString().toLong()
        override fun asDouble() = asString().toDouble()
        override fun asByteArray() = asString().toByteArray()
        override fun asBoolean() = asString().toBoolean()
        override fun getSource() = FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
    }
}
