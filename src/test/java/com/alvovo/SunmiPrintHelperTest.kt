/*
 * Drives SunmiPrintHelper under Robolectric against InnerPrinterManager's bound service, whose
 * printed log and printerMode the tests read and set. startPrinter binds that service in the
 * shared manager, so each test fetches boundService only after starting a helper. The first test
 * checks that each print call reaches the printer in order and that printTrans reports success.
 * The second walks the Found, Lost and No states and checks that a helper whose service was
 * released sends nothing.
 */
package com.alvovo

import android.graphics.Bitmap
import com.garlalin.management.Host
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SunmiPrintHelperTest {

    private val manager = InnerPrinterManager.getInstance()

    /**
     * The manager is one shared instance, and the second test sets printerAttached to false;
     * resetting it after every test lets the next test's startPrinter find a printer.
     */
    @After
    fun attachPrinter() {
        manager.printerAttached = true
    }

    @Test
    fun `the helper's calls reach the printer`() {
        val helper = SunmiPrintHelper().apply { startPrinter(Host.app) }
        val printer = manager.boundService!!
        helper.initPrinter()
        helper.printText("Hello", 28f, true, true, null)
        helper.printBarCode("123456", 8, 162, 2, 2)
        helper.printQr("qr-data", 8, 2)
        helper.printBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 0)
        helper.print3Line()
        var result = -1
        helper.printTrans(Host.app, object : InnerResultCallback() {
            override fun onPrintResult(code: Int, msg: String?) {
                result = code
            }
        })
        // Each call adds one line to the log in call order, and print3Line shows up as FEED 3. The
        // log ends there, so printTrans adds no line.
        assertEquals(
            """
            INIT
            TEXT size=28.0 bold=true underline=true align=0: Hello
            BARCODE symbology=8 height=162 width=2 text=2: 123456
            QR module=8 level=2 align=0: qr-data
            BITMAP align=0: 20x10
            FEED 3
            """.trimIndent() + "\n",
            printer.printed
        )
        // No looper idles between printTrans and this check, so its callback must already have
        // delivered code 0.
        assertEquals(0, result)

        assertFalse(helper.isLabelMode() || helper.isBlackLabelMode())
        // The mode is read from the service on each call: setting 2 makes isLabelMode true, and
        // setting 1 makes isBlackLabelMode true.
        printer.printerMode = 2
        assertTrue(helper.isLabelMode())
        printer.printerMode = 1
        assertTrue(helper.isBlackLabelMode())
    }

    @Test
    fun `connection states, and nothing printed while no service is bound`() {
        val helper = SunmiPrintHelper().apply { startPrinter(Host.app) }
        val printer = manager.boundService!!
        assertEquals(SunmiPrintHelper.FoundSunmiPrinter, helper.sunmiPrinter)
        assertTrue(helper.isExist())

        helper.deInitSunmiPrinterService(Host.app)
        assertEquals(SunmiPrintHelper.LostSunmiPrinter, helper.sunmiPrinter)
        assertFalse(helper.isExist())
        helper.printText("lost", 24f, false, false, null)
        helper.print3Line()
        // The printer reference was taken before deInit, so it would still show any text the lost
        // helper sent; it shows none.
        assertEquals("", printer.printed)

        // With no printer attached, a new helper's startPrinter ends in NoSunmiPrinter rather than
        // Found.
        manager.printerAttached = false
        val none = SunmiPrintHelper().apply { startPrinter(Host.app) }
        assertEquals(SunmiPrintHelper.NoSunmiPrinter, none.sunmiPrinter)
        assertFalse(none.isExist())
    }
}
