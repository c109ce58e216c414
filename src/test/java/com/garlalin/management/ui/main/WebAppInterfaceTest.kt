package com.garlalin.management.ui.main

import android.content.Intent
import com.garlalin.management.Host
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page's calls on the bridge object "checkIsUserLoggedIn". */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    @After
    fun attachPrinter() {
        InnerPrinterManager.getInstance().printerAttached = true
    }

    @Test
    fun `onMakeCall opens the dialer on a phone without a printer, and not on the terminal`() {
        InnerPrinterManager.getInstance().printerAttached = false
        Host.bridge(Host.startMain()).onMakeCall("+123")
        val dial = Host.nextStarted()!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+123", dial.dataString)

        InnerPrinterManager.getInstance().printerAttached = true
        Host.bridge(Host.startMain()).onMakeCall("+123")
        assertNull(Host.nextStarted())
    }
}
