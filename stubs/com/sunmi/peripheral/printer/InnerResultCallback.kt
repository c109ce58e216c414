// Stand-in for the Sunmi printer SDK's result callback (see InnerPrinterManager).
package com.sunmi.peripheral.printer

abstract class InnerResultCallback {
    abstract fun onPrintResult(code: Int, msg: String?)
}
