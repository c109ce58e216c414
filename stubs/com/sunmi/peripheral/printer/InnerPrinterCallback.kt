// Stand-in for the Sunmi printer SDK's connection callback (see InnerPrinterManager).
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)

    abstract fun onDisconnected()
}
