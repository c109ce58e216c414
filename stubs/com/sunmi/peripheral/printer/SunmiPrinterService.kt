// Stand-in for the Sunmi terminal's printer service (a device). It prints nothing: it keeps what
// it was told to print as readable text, one entry a line, in `printed`.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

class SunmiPrinterService {
    private val output = StringBuilder()
    private var buffer: StringBuilder? = null
    private var fontSize = 30f
    private var bold = false
    private var underline = false
    private var alignment = 0

    /** 0 normal, 1 black mark, 2 label. */
    var printerMode = 0

    /** 1 is 58 mm paper, 2 is 80 mm. */
    val printerPaper = 1

    val printed: String
        get() = output.toString()

    private fun print(entry: String) {
        (buffer ?: output).append(entry.replace("\n", "\\n")).append('\n')
    }

    private fun style() = "size=$fontSize bold=$bold underline=$underline align=$alignment"

    /**
     * The callback is ignored here, as in every command up to exitPrinterBufferWithCallback,
     * whereas the Sunmi service reports each command's result through it.
     */
    fun printerInit(callback: InnerResultCallback?) {
        fontSize = 30f
        bold = false
        underline = false
        alignment = 0
        print("INIT")
    }

    /** Key 1002 is bold and 1003 underline; value 1 turns it on, 2 off. */
    fun setPrinterStyle(key: Int, value: Int) {
        when (key) {
            1002 -> bold = value == 1
            1003 -> underline = value == 1
        }
    }

    fun setFontSize(size: Float, callback: InnerResultCallback?) {
        fontSize = size
    }

    fun setAlignment(alignment: Int, callback: InnerResultCallback?) {
        this.alignment = alignment
    }

    fun printText(text: String?, callback: InnerResultCallback?) = print("TEXT ${style()}: $text")

    fun printTextWithFont(text: String?, typeface: String?, size: Float, callback: InnerResultCallback?) {
        fontSize = size
        print("TEXT ${style()}: $text")
    }

    fun printColumnsString(texts: Array<String>, widths: IntArray, aligns: IntArray, callback: InnerResultCallback?) =
        print("COLUMNS ${style()} widths=${widths.joinToString(",")} aligns=${aligns.joinToString(",")}: ${texts.joinToString(" | ")}")

    fun printQRCode(data: String?, moduleSize: Int, errorLevel: Int, callback: InnerResultCallback?) =
        print("QR module=$moduleSize level=$errorLevel align=$alignment: $data")

    fun printBarCode(data: String?, symbology: Int, height: Int, width: Int, textPosition: Int, callback: InnerResultCallback?) =
        print("BARCODE symbology=$symbology height=$height width=$width text=$textPosition: $data")

    fun printBitmap(bitmap: Bitmap?, callback: InnerResultCallback?) =
        print("BITMAP align=$alignment: ${bitmap?.width}x${bitmap?.height}")

    fun lineWrap(lines: Int, callback: InnerResultCallback?) = print("FEED $lines")

    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) =
        print("RAW ${data.joinToString(" ") { "%02X".format(it) }}")

    /**
     * clean is ignored, so a new empty buffer always replaces any earlier one. The Sunmi SDK keeps
     * earlier buffered content unless clean is true.
     */
    fun enterPrinterBuffer(clean: Boolean) {
        buffer = StringBuilder()
    }

    fun exitPrinterBufferWithCallback(commit: Boolean, callback: InnerResultCallback?) {
        val buffered = buffer ?: return
        buffer = null
        if (commit) {
            output.append(buffered)
        }
        callback?.onPrintResult(0, if (commit) "committed" else "dropped")
    }
}
