package com.garlalin.management.fcm

import android.content.Intent
import com.garlalin.management.Host
import com.garlalin.management.ui.call.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FcmMessagingServiceTest {

    private val service = Robolectric.buildService(FcmMessagingService::class.java).create().get()

    private fun push(vararg extras: Pair<String, String>) = service.handleIntent(
        Intent("com.google.android.c2dm.intent.RECEIVE").apply { extras.forEach { putExtra(it.first, it.second) } }
    )

    @Before
    fun freeLine() {
        FcmMessagingService.allowCall.set(true)
        Host.ringData()
    }

    @Test
    fun `an alarm push rings once at a time, and again once the ringing screen is left`() {
        push("alarm" to "true", "order_id" to "42", "vendor_id" to "7")
        push("alarm" to "true", "order_id" to "43", "vendor_id" to "7")
        val ringing = Host.nextStarted()!!
        assertEquals(CallActivity::class.java.name, ringing.component!!.className)
        assertEquals(42, ringing.getIntExtra(CallActivity.ORDER_ID, -1))
        assertNull(Host.nextStarted())

        Robolectric.buildActivity(CallActivity::class.java, ringing).setup().stop().destroy()
        push("alarm" to "true", "order_id" to "44", "vendor_id" to "7")
        assertEquals(44, Host.nextStarted()!!.getIntExtra(CallActivity.ORDER_ID, -1))
    }
}
