package com.garlalin.management.ui.main

import android.Manifest
import android.content.Intent
import android.provider.Settings
import com.alvovo.Receipt
import com.garlalin.management.FcmTokenServer
import com.garlalin.management.Host
import com.garlalin.management.PageScripts
import com.garlalin.management.R
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's calls on the bridge object "checkIsUserLoggedIn". */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {

    /**
     * A full order: DELIVERY paid in CASH under INSTANT_SETTLEMENT, with a take-away code, one
     * pizza with a parameter and a component, and a cola with a comment. Each of these fields
     * shows up in the expected receipt below.
     */
    private val order = """{"orderId":42,"vendorName":"Pizza Place","vendorAddress":"Main St 5",
        "createdAt":"2024-05-01T12:30:00Z","receiptType":"DELIVERY","paymentType":"CASH",
        "balanceModel":"INSTANT_SETTLEMENT","takeAwayCode":1234,"totalPrice":25.50,
        "locale":{"currencyCode":"EUR","selectedLocale":"en"},"contactParams":{"orderTrouble":"+222"},
        "customerInfo":{"customerName":"Ann","phone":"+111","comment":"Ring twice"},
        "items":{"cutlery":2,"products":[
          {"name":"Pizza","count":1,"totalPrice":20.00,"parameters":[{"name":"Large","price":3.00}],
           "components":[{"name":"Cheese","count":2,"price":1.50}]},
          {"name":"Cola","count":2,"totalPrice":5.50,"comment":"cold"}]}}"""

    /**
     * Returns the log of the service bound when the screen started. The !! fails the test if no
     * printer service is bound at that point.
     */
    private fun printed() = InnerPrinterManager.getInstance().boundService!!.printed

    /**
     * Each part is searched for from the end of the previous match, so the parts must appear in
     * this order but anything may lie between them. For example, with parts 'a' and 'b' on the
     * text 'xaxb', the search for 'b' starts at index 2.
     */
    private fun assertInOrder(text: String, vararg parts: String) {
        var from = 0
        parts.forEach { part ->
            val at = text.indexOf(part, from)
            assertTrue("'$part' after position $from in:\n$text", at >= 0)
            from = at + part.length
        }
    }

    /**
     * Runs after every test and reattaches the printer, because the onMakeCall test leaves the
     * shared instance without one.
     */
    @After
    fun attachPrinter() {
        InnerPrinterManager.getInstance().printerAttached = true
    }

    /**
     * The two shadows stand in for the FCM token source and the page-script sink.
     * instrumentedPackages makes Robolectric instrument the Firebase messaging package so that
     * shadows can act on its classes.
     */
    @Test
    @Config(shadows = [FcmTokenServer::class, PageScripts::class], instrumentedPackages = ["com.google.firebase.messaging"])
    fun `signing in and coming back send the FCM and device tokens to the page`() {
        // Fixes ANDROID_ID, which is the value the page receives as device_token.
        Settings.Secure.putString(Host.app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        FcmTokenServer.requests.set(0)
        PageScripts.scripts.clear()
        shadowOf(Host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(Host.app)).setup()
        // Setup itself makes two token requests, and waiting for both keeps the count fixed. The
        // sign-in's token is therefore expected to be fcm-token-3, and the one sent after resuming
        // fcm-token-4.
        Host.idleUntil { FcmTokenServer.requests.get() == 2 }

        Host.bridge(controller.get()).onUserLoggedIn("session-1")
        val script = sentScript("fcm-token-3")
        // The tokens reach the page as a dispatched CustomEvent that carries both device_token and
        // firebase_id.
        assertTrue(script, script.contains("new CustomEvent('CustomEvent'"))
        assertTrue(script, script.contains("'device_token': 'device-1'"))
        assertTrue(script, script.contains("'firebase_id': 'fcm-token-3'"))

        controller.pause().resume()
        sentScript("fcm-token-4")
    }

    /**
     * Idles until some collected script carries the token, then returns the first such script.
     */
    private fun sentScript(token: String): String {
        Host.idleUntil { PageScripts.scripts.any { it.contains(token) } }
        return PageScripts.scripts.first { it.contains(token) }
    }

    @Test
    fun `signing out forgets the vendor and starts the main screen afresh`() {
        val main = Host.startMain()
        Host.webView(main).webViewClient
            .shouldOverrideUrlLoading(main.findViewById(R.id.vWebView), "$BASE/vendor/7/orders")
        // The vendor comes from a panel link, as in MainActivityTest.
        assertEquals("7", vendorId(main))

        Host.bridge(main).onUserLoggedOut()
        assertNull(vendorId(main))
        val restart = Host.nextStarted()!!
        // Sign-out clears the vendor and restarts MainActivity. Masking with the two flags lets
        // the intent carry other flags as well.
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, restart.flags and flags)
    }

    @Test
    fun `printing a bill sends the order's receipt to the printer`() {
        val main = Host.startMain()
        Host.bridge(main).onPrintBill(order)
        // Fragments follow the stub's 'KIND style: text' lines: the part after ': ' is the text,
        // and \\n is a newline the stub escaped. Worked values: createdAt 12:30Z prints as
        // 01/05/2024 12:30, and order id 42 prints at size 64, bold and centered. Each product
        // shows count x totalPrice as given (Cola 2 x 5.50), and takeAwayCode 1234 gives both a QR
        // code and 'Code: 1234'.
        assertInOrder(
            printed(),
            "INIT", "BITMAP align=1: 200x100",
            ": Pizza Place, Main St 5", ": 01/05/2024 12:30", "size=64.0 bold=true underline=false align=1: 42",
            ": 2 items", ": Delivery ", ": Customer: Ann\\n📞+111", ": 💬 Ring twice",
            "size=26.0 bold=true", ": Pizza | 1 x 20.00 EUR", "size=22.0 bold=false", ": Large | 3.00 EUR",
            ": Cheese | 2 x 1.50 EUR", ": Cola | 2 x 5.50 EUR", ": 💬 cold", ": Cutlery | 2",
            ": Total | 25.50 EUR", "size=36.0 bold=true underline=false align=0: Cash payment",
            ": The courier pays for the order in cash", "QR module=10 level=3 align=1: 1234",
            "size=32.0 bold=false underline=false align=1: Code: 1234", ": Thank you for your order!",
            ": Trouble with the order? Contact:\\n+222"
        )
    }

    @Test
    fun `an empty bill prints nothing, a malformed one a blank receipt`() {
        val bridge = Host.bridge(Host.startMain())
        // Empty and null bills are dropped before anything reaches the printer, not even INIT.
        bridge.onPrintBill("")
        bridge.onPrintBill(null)
        assertEquals("", printed())

        // Unparsable JSON still prints, with every field at its default: empty name and address, 0
        // items, Takeaway and Paid online. There is no QR or code line, since there is no
        // take-away code.
        bridge.onPrintBill("{not json")
        assertInOrder(printed(), "INIT", ": , \n", ": 0 item", ": Takeaway ", ": Cutlery | 0", ": Total | 0 ", ": Paid online")
        assertTrue(printed(), !printed().contains("QR") && !printed().contains("Code:"))
    }

    @Test
    fun `onMakeCall opens the dialer on a phone without a printer, and not on the terminal`() {
        // Without a printer the bridge dials; with one attached it starts nothing.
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

/** The receipt texts that MainActivity builds from an order. */
@RunWith(RobolectricTestRunner::class)
class ReceiptTextsTest {

    /**
     * Used only as the receiver of the private method under test.
     */
    private val main = Host.startMain()

    /**
     * Calls the private getReceiptModelFrom by reflection and wraps the fields in braces, so each
     * test passes only the JSON members it cares about. receipt("") therefore parses {}.
     */
    private fun receipt(json: String) = MainActivity::class.java
        .getDeclaredMethod("getReceiptModelFrom", String::class.java)
        .apply { isAccessible = true }
        .invoke(main, "{$json}") as Receipt

    /**
     * Builds count empty product objects; count 2 gives "items":{"products":[{},{}]}.
     */
    private fun products(count: Int) = """"items":{"products":[${List(count) { "{}" }.joinToString(",")}]}"""

    @Test
    fun `product counts and the take-away code`() {
        // Counts of 0 and 1 read 'item', and 3 reads 'items'. Without takeAwayCode the code text
        // is empty.
        assertEquals("0 item", receipt("").itemCountText)
        assertEquals("1 item", receipt(products(1)).itemCountText)
        assertEquals("3 items", receipt(products(3)).itemCountText)
        assertEquals("", receipt("").codeText)
        assertEquals("Code: 7", receipt(""""takeAwayCode":7""").codeText)
    }

    @Test
    fun `payment title and description`() {
        val instant = receipt(""""paymentType":"CASH","balanceModel":"INSTANT_SETTLEMENT","receiptType":"DELIVERY"""")
        assertEquals("Cash payment", instant.payInfoTitle)
        assertEquals("The courier pays for the order in cash", instant.payInfoDescription)
        // The description depends on the balance model: INSTANT_SETTLEMENT has the courier pay,
        // and any other model has the customer pay the courier. TAKEAWAY and CARD get no
        // description.
        val cash = receipt(""""paymentType":"CASH","balanceModel":"OTHER","receiptType":"DELIVERY"""")
        assertEquals("The customer pays the courier in cash", cash.payInfoDescription)
        val takeaway = receipt(""""paymentType":"CASH","balanceModel":"INSTANT_SETTLEMENT","receiptType":"TAKEAWAY"""")
        assertEquals("Cash payment", takeaway.payInfoTitle)
        assertEquals("", takeaway.payInfoDescription)
        val card = receipt(""""paymentType":"CARD","receiptType":"DELIVERY"""")
        assertEquals("Paid online", card.payInfoTitle)
        assertEquals("", card.payInfoDescription)
    }

    @Test
    fun `courier and customer`() {
        assertEquals("Looking for a courier", receipt("").courierInfo)
        assertEquals("Courier: Bob +333", receipt(""""courier":{"name":"Bob","phone":"+333"}""").courierInfo)

        assertEquals("", receipt("").customerInfo)
        val customer = """"customerInfo":{"customerName":"Ann","phone":"+111","location":{"shortAddress":"Elm St 1"}}"""
        // The short address is added only for DELIVERY, and only when it is not empty.
        assertEquals("Customer: Ann\n📞+111\nElm St 1", receipt("""$customer,"receiptType":"DELIVERY"""").customerInfo)
        assertEquals("Customer: Ann\n📞+111", receipt("""$customer,"receiptType":"TAKEAWAY"""").customerInfo)
        val noAddress = """"customerInfo":{"customerName":"Ann","phone":"+111","location":{"shortAddress":""}}"""
        assertEquals("Customer: Ann\n📞+111", receipt("""$noAddress,"receiptType":"DELIVERY"""").customerInfo)
    }

    @Test
    fun `support contact`() {
        assertEquals("", receipt("").supportText)
        // An empty contact counts as no contact.
        assertEquals("", receipt(""""contactParams":{"orderTrouble":""}""").supportText)
        assertEquals("Trouble with the order? Contact:\n+222", receipt(""""contactParams":{"orderTrouble":"+222"}""").supportText)
    }
}
