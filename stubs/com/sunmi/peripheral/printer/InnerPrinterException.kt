// Stand-in for the Sunmi printer SDK's binding error (see InnerPrinterManager).
package com.sunmi.peripheral.printer

class InnerPrinterException(message: String) : Exception(message)
