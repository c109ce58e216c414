/*
 * Tests FcmMessagingService by feeding it RECEIVE intents, as a delivered push would arrive.
 * Extras with the gcm.notification prefix carry the title, body and tag, and the order_id,
 * vendor_id and alarm extras are the data. A plain push posts a notification whose id comes from
 * the tag, else the order id, else a random number, and whose tap opens MainActivity on the
 * order's URL. An alarm push starts CallActivity instead. The static allowCall flag lets only one
 * CallActivity ring at a time, and the ringing screen clears that flag, so each test resets it
 * first.
 */
package com.garlalin.management.fcm

import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.garlalin.management.Host
import com.garlalin.management.R
import com.garlalin.management.ui.call.CallActivity
import com.garlalin.management.ui.main.BASE
import com.garlalin.management.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class FcmMessagingServiceTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh service and
     * reads the same system NotificationManager through its shadow.
     */
    private val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()
    private val manager = Host.app.getSystemService(NotificationManager::class.java)
    private val notifications = shadowOf(manager)

    /**
     * handleIntent is the public entry that FirebaseMessagingService routes delivered pushes
     * through, so this runs the service's message handling without a real connection.
     */
    private fun push(vararg extras: Pair<String, String>) = service.handleIntent(
        Intent("com.google.android.c2dm.intent.RECEIVE").apply { extras.forEach { putExtra(it.first, it.second) } }
    )

    /**
     * allowCall is static and a ringing screen leaves it false, so setting it true frees the line
     * for every test. ringData lets MediaPlayer prepare the ring sound under Robolectric.
     */
    @Before
    fun freeLine() {
        FcmMessagingService.allowCall.set(true)
        Host.ringData()
    }

    @Test
    fun `an order push posts a notification whose tap opens the order`() {
        push("gcm.notification.title" to "New order", "gcm.notification.body" to "Order 42", "order_id" to "42", "vendor_id" to "7")
        val notification = notifications.getNotification(42)
        assertEquals("New order", shadowOf(notification).contentTitle)
        assertEquals("Order 42", shadowOf(notification).contentText)
        assertEquals(NotificationCompat.PRIORITY_HIGH, notification.priority)
        // The channel is created on the first post, with high importance, so the push can show as
        // a heads-up notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Hard Pushes").importance)

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap intent is fed to a real MainActivity start, which turns vendor 7 and order 42
        // into the vendor's orders URL with the order as a query parameter.
        assertEquals("$BASE/vendor/7/orders?order=42", Host.webView(Host.startMain(tap)).lastLoadedUrl)
    }

    @Test
    fun `the notification id is the tag, else the order id, else random`() {
        // The numeric tag "5" beats order 42. The tag "x" is not a number, so the next push falls
        // back to its order id, 43.
        push("gcm.notification.tag" to "5", "order_id" to "42", "vendor_id" to "7")
        push("gcm.notification.tag" to "x", "order_id" to "43")
        assertEquals(setOf(5, 43), notifications.activeNotifications.map { it.id }.toSet())
        // With no tag and no order id, the id is random, so the test finds it as the one
        // notification whose id is neither 5 nor 43.
        push("gcm.notification.title" to "Hello")
        val random = notifications.activeNotifications.single { it.id != 5 && it.id != 43 }
        assertTrue(random.id in 0 until 1000)
        assertEquals(MainActivity::class.java.name, shadowOf(random.notification.contentIntent).savedIntent.component!!.className)
        // The pending intent holds exactly one intent, with nothing stacked under MainActivity.
        assertEquals(1, shadowOf(random.notification.contentIntent).savedIntents.size)
    }

    @Test
    fun `a push whose ids are not numbers still notifies or rings, without the order`() {
        // An empty order id and a vendor id of "x" still post a notification, but its tap intent
        // carries no data URI.
        push("gcm.notification.title" to "New order", "order_id" to "", "vendor_id" to "x")
        assertNull(shadowOf(notifications.activeNotifications.single().notification.contentIntent).savedIntent.data)
        push("alarm" to "true", "order_id" to "")
        // An alarm with an empty order id still rings; the ORDER_ID extra is missing, so the
        // default -1 comes back.
        assertEquals(-1, Host.nextStarted()!!.getIntExtra(CallActivity.ORDER_ID, -1))
    }

    @Test
    fun `other intents and alarm pushes post no notification`() {
        // A MESSAGING_EVENT action is not handled as a push. The alarm push that follows rings
        // instead of notifying, so no notification is posted.
        service.handleIntent(Intent("com.google.firebase.MESSAGING_EVENT").putExtra("order_id", "1"))
        push("alarm" to "true", "order_id" to "2", "vendor_id" to "7")
        assertEquals(0, notifications.size())
    }

    @Test
    fun `an alarm push rings once at a time, and again once the ringing screen is left`() {
        push("alarm" to "true", "order_id" to "42", "vendor_id" to "7")
        // The second alarm arrives while the first rings: allowCall is already false, so no second
        // CallActivity starts.
        push("alarm" to "true", "order_id" to "43", "vendor_id" to "7")
        val ringing = Host.nextStarted()!!
        assertEquals(CallActivity::class.java.name, ringing.component!!.className)
        assertEquals(42, ringing.getIntExtra(CallActivity.ORDER_ID, -1))
        assertNull(Host.nextStarted())

        // Destroying the ringing screen frees the line, so the next alarm, for order 44, rings
        // again.
        Robolectric.buildActivity(CallActivity::class.java, ringing).setup().stop().destroy()
        push("alarm" to "true", "order_id" to "44", "vendor_id" to "7")
        assertEquals(44, Host.nextStarted()!!.getIntExtra(CallActivity.ORDER_ID, -1))
    }

    @Test
    fun `the ringing screen shows over the lock screen, rings while shown, and a swipe opens the order`() {
        var player: MediaPlayer? = null
        // The create listener captures the MediaPlayer that CallActivity makes, so the test can
        // check whether it plays.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val controller = Robolectric.buildActivity(CallActivity::class.java, CallActivity.getIntent(Host.app, 42, 7)).setup()
        val call = controller.get()
        shadowOf(call.mainLooper).idle()
        // The screen asks to be shown over the lock screen and to turn the screen on, as a call
        // would.
        assertTrue(shadowOf(call).showWhenLocked && shadowOf(call).turnScreenOn)
        assertEquals("New order #42", call.findViewById<TextView>(R.id.vTvOrderId).text)
        assertTrue(player!!.isPlaying && player!!.isLooping)
        // EMULATE makes a player call in the wrong state act as it would on a device instead of
        // being ignored. The pause, stop, restart and resume round trip must then leave the sound
        // playing.
        shadowOf(player).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        controller.pause().stop().restart().start().resume()
        assertTrue(player!!.isPlaying)

        val thumb = call.findViewById<View>(R.id.vSwipingView)
        val finish = call.findViewById<View>(R.id.vFinishView)
        val now = SystemClock.uptimeMillis()
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // Moving to half the finish view's x leaves the thumb short of the finish view, so nothing
        // starts. Moving to the finish view's right edge reaches it, which emits the swipe once.
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, finish.x / 2, 10f, 0))
        assertNull(Host.nextStarted())
        thumb.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, finish.x + finish.width, 10f, 0))
        // The swipe finishes the ringing screen and starts MainActivity on order 42 of vendor 7.
        assertTrue(call.isFinishing)
        val order = Host.nextStarted()!!
        assertEquals("$BASE/vendor/7/orders?order=42", Host.webView(Host.startMain(order)).lastLoadedUrl)

        // Stopping silences the player, but allowCall stays false after stop. In the test above,
        // it is the destroy that lets the next alarm ring.
        controller.pause().stop()
        assertFalse(player!!.isPlaying)
        assertFalse(FcmMessagingService.allowCall.get())
    }
}
