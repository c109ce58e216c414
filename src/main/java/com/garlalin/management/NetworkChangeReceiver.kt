/*
 * Turns each connectivity broadcast into a CONNECTED or DISCONNECTED value on a stream. onReceive
 * asks ConnectivityManager for the active network and pushes the result into a PublishSubject,
 * which subscribers see only as a read-only Observable.
 */
package com.garlalin.management

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

enum class OnInternetStatusChanged {
    CONNECTED,
    DISCONNECTED
}

/**
 * Registered for CONNECTIVITY_ACTION; every broadcast emits whether the device is online now.
 */
class NetworkChangeReceiver : BroadcastReceiver() {

    /**
     * A PublishSubject replays nothing, so a subscriber gets only the states broadcast after it
     * subscribes.
     */
    private val networkChangeSubject = PublishSubject.create<OnInternetStatusChanged>()

    val networkChangeObservable: Observable<OnInternetStatusChanged> = networkChangeSubject

    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkChangeSubject.onNext(
            if (connectivityManager.activeNetworkInfo?.isConnected == true) {
                OnInternetStatusChanged.CONNECTED
            } else {
                OnInternetStatusChanged.DISCONNECTED
            }
        )
    }
}
