/*
 * Exposes methods that page JavaScript can call once this object is added to a WebView. Each
 * method forwards to a listener that the host sets, and a call is ignored while its listener is
 * null. WebView runs these calls on a background thread rather than the main thread.
 */
package com.garlalin.management.ui.main

import android.webkit.JavascriptInterface

class WebAppInterface {
    var onUserLogInListener: OnActionListener? = null
    var onUserLogOutListener: OnActionListener? = null
    var onMakeCallListener: OnActionListener? = null
    var onPrintBillListener: OnActionListener? = null
    var onPartnerContextNotFoundListener: OnActionListener? = null


    @JavascriptInterface
    fun onUserLoggedIn(sessionId: String?) {
        // Notifies only when a session id is present, and passes null, so the listener never
        // receives the id.
        sessionId?.also { onUserLogInListener?.onAction(null) }
    }


    @JavascriptInterface
    fun onUserLoggedOut() {
        onUserLogOutListener?.onAction(null)
    }

    @JavascriptInterface
    fun onMakeCall(value: String?) {
        onMakeCallListener?.onAction(value)
    }

    @JavascriptInterface
    fun onPrintBill(value: String?) {
        onPrintBillListener?.onAction(value)
    }
    @JavascriptInterface
    fun onPartnerContextNotFound(value: String?){
        onPartnerContextNotFoundListener?.onAction(value)
    }
}
