/*
 * Handles incoming push intents directly and turns each one into either a full-screen call or a
 * notification. handleIntent reads the title, body, tag and the order, vendor and alarm extras.
 * Alarm pushes go to showRingingScreen and are guarded by the shared allowCall flag. All other
 * pushes go through createAndShowNotification, which creates the channel once, builds a tap intent
 * into MainActivity with an optional deep-link path, posts the notification and briefly wakes the
 * screen.
 */
package com.garlalin.management.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.google.firebase.messaging.FirebaseMessagingService
import com.garlalin.management.R
import com.garlalin.management.ui.call.CallActivity
import com.garlalin.management.ui.main.MainActivity
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

class FcmMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * This is shared across the process. It is true while no ringing screen is open and is set
         * back to true outside this class.
         */
        @Volatile
        var allowCall = AtomicBoolean(true)
    }

    /**
     * Used both as the channel id and as the channel id passed to NotificationCompat.Builder, so
     * the two must stay the same.
     */
    private val channelName = "Hard Pushes"
    private lateinit var notificationChannel: NotificationChannel

    override fun onNewToken(token: String) = super.onNewToken(token)

    override fun handleIntent(intent: Intent?) {
        // super.handleIntent is never called, so intents with any other action are dropped without
        // any default processing.
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE" == intent.action) {
            val title = intent.extras?.getString("gcm.notification.title").orEmpty()
            val body = intent.extras?.getString("gcm.notification.body").orEmpty()
            val notificationTag = intent.extras?.getString("gcm.notification.tag")?.toIntOrNull()

            // Like the tag, a non-numeric order_id or vendor_id becomes null.
            val orderId = intent.extras?.getString("order_id")?.toIntOrNull()
            val vendorId = intent.extras?.getString("vendor_id")?.toIntOrNull()
            // A missing extra gives false. Only "true", in any letter case, makes this an alarm.
            val isAlarmCall = intent.extras?.getString("alarm").toBoolean()

            // Alarm pushes open the call screen and post no notification. Only one ringing screen
            // at a time: the push takes allowCall, which MainActivity and CallActivity give back.
            if (isAlarmCall) {
                // The atomic swap lets exactly one of several concurrent alarm pushes open the
                // screen; the rest are dropped until the flag is reset.
                if (allowCall.compareAndSet(true, false)) {
                    showRingingScreen(orderId, vendorId)
                }
                return
            }

            createAndShowNotification(title, body, notificationTag, orderId, vendorId)
        }
    }

    private fun wakeUpScreen() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // The lock is taken only when the screen is off. The 1000 ms timeout releases it on its
        // own, so it is never released by hand.
        if (!powerManager.isInteractive) {
            @Suppress("DEPRECATION")
            val wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        or PowerManager.ACQUIRE_CAUSES_WAKEUP, "orderApp:NotificationLock"
            )
            wakeLock.acquire(1000)
        }
    }

    private fun showRingingScreen(orderId: Int?, vendorId: Int?) {
        // Both ids must be present to open a specific order; otherwise the call screen opens
        // without one.
        val intent = if (orderId != null && vendorId != null) {
            CallActivity.getIntent(this, orderId, vendorId)
        } else {
            CallActivity.getIntent(this)
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Starting an activity from a service context needs NEW_TASK. CLEAR_TOP brings back an
        // existing call screen instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun createAndShowNotification(
        title: String,
        body: String,
        tag: Int? = null,
        orderId: Int? = null,
        vendorId: Int? = null
    ) {
        // On Android O and later, the channel must exist before notify, or the notification is not
        // shown.
        createNotificationChannel()

        val manager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // For example, vendorId 5 and orderId 42 give "/vendor/5/orders?order=42". If either id is
        // missing, the tap just opens MainActivity.
        val pendingIntent = if (orderId != null && vendorId != null) {
            createPendingIntent("/vendor/${vendorId}/orders?order=$orderId")
        } else {
            createPendingIntent()
        }

        /**
         * If we got [tag], then use it as id
         * In other case we try to use [orderId]
         * In even other case we generate random id to show notification
         * */
        val notificationId = tag ?: orderId ?: Random.nextInt(0, 1000)

        val notification = NotificationCompat.Builder(this, channelName)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(baseContext, R.color.ic_launcher_background))
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_SOCIAL)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0L))
            .setContentIntent(pendingIntent)
            .build()

        // Cancelling first removes any posted notification with the same id, so a repeat push for
        // the same tag or order replaces the old one.
        manager.cancel(notificationId)
        manager.notify(notificationId, notification)
        wakeUpScreen()
    }

    private fun createPendingIntent(urlAddressString: String? = null): PendingIntent? {
        val urlAddress = urlAddressString?.toUri()

        // The path is handed to MainActivity.getIntent and also set as the intent data. With no
        // path, the data is set to null.
        val intent = (urlAddressString?.let { MainActivity.getIntent(this, it) }
            ?: MainActivity.getIntent(this))
            .apply {
                data = urlAddress
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntent(intent)
        // Request code 0 is used for every notification. FLAG_CANCEL_CURRENT replaces any existing
        // PendingIntent that matches this intent, and FLAG_IMMUTABLE is required on newer Android
        // versions.
        return stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotificationChannel() {
        // On versions before O the field is never set, so this check passes again on every
        // notification and does nothing.
        if (!::notificationChannel.isInitialized) {
            val manager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel =
                    NotificationChannel(
                        channelName,
                        "New order available",
                        NotificationManager.IMPORTANCE_HIGH,
                    )

                val attributes: AudioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .build()

                notificationChannel.apply {
                    setShowBadge(true)
                    enableVibration(true)
                    // A pattern of a single 0 ms delay; vibration is enabled but the pattern
                    // contains no vibration segments.
                    vibrationPattern = longArrayOf(0)
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        attributes
                    )
                }
                manager.createNotificationChannel(notificationChannel)
            }
        }
    }
}
