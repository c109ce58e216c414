/*
 * Builds three-byte ESC/POS sequences: ESC E turns bold on or off, and ESC - turns one-dot
 * underline on or off, with 1 for on and 0 for off.
 */
package com.alvovo

/**
 * ESC/POS commands for the printer's raw-data fallback.
 */
object ESCUtil {
    private const val ESC: Byte = 0x1B

    fun boldOn() = byteArrayOf(ESC, 'E'.code.toByte(), 1)

    fun boldOff() = byteArrayOf(ESC, 'E'.code.toByte(), 0)

    fun underlineWithOneDotWidthOn() = byteArrayOf(ESC, '-'.code.toByte(), 1)

    fun underlineOff() = byteArrayOf(ESC, '-'.code.toByte(), 0)
}
