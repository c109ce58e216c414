// Stand-in for the Sunmi printer SDK's service binder (the terminal's printer is a device these
// machines lack). bindService connects a fresh stand-in printer service through the callback.
package com.sunmi.peripheral.printer

import android.content.Context

class InnerPrinterManager private constructor() {

    /** Whether the terminal has a printer; with none, bindService answers false. */
    var printerAttached = true

    /** The service handed out by the last bindService, until it is unbound. */
    var boundService: SunmiPrinterService? = null
        private set

    fun bindService(context: Context?, callback: InnerPrinterCallback): Boolean {
        if (!printerAttached) {
            return false
        }
        val service = SunmiPrinterService()
        boundService = service
        callback.onConnected(service)
        return true
    }

    fun unBindService(context: Context?, callback: InnerPrinterCallback) {
        boundService = null
        callback.onDisconnected()
    }

    fun hasPrinter(service: SunmiPrinterService): Boolean = printerAttached

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
