/*
 * Drives a Sunmi built-in printer through a SunmiPrinterService obtained by binding with
 * InnerPrinterManager, and lays out a full order receipt from a Receipt. startPrinter starts the
 * bind, and the connection callback later stores the service and sets the sunmiPrinter status. The
 * printing methods return early or do nothing while that service reference is null. printReceipt
 * is the main path: it resets the printer, then calls private section printers in a fixed order,
 * each built on createPrintText, createPrintTable, addDelimiter or the newline helpers. Bold, font
 * size and alignment persist on the printer between calls, so each helper sets what it needs
 * before printing.
 */
package com.alvovo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.RemoteException
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

class SunmiPrintHelper {
    /**
     * Status values kept in sunmiPrinter: 0 when there is no printer, 1 while still checking (the
     * initial value), 2 when hasPrinter confirmed one, and 3 after a disconnect or unbind.
     */
    companion object {
        var NoSunmiPrinter = 0
        var CheckSunmiPrinter = 1
        var FoundSunmiPrinter = 2
        var LostSunmiPrinter = 3
    }

    /**
     * Holds CheckSunmiPrinter until binding fails or checkSunmiPrinterService runs from the
     * connect callback.
     */
    var sunmiPrinter = CheckSunmiPrinter
    /**
     * Set only in onConnected and cleared by onDisconnected and deInitSunmiPrinterService; while
     * null, every print call is skipped.
     */
    private var sunmiPrinterService: SunmiPrinterService? = null

    /**
     * The same callback instance is given to both bindService and unBindService.
     */
    private val innerPrinterCallback: InnerPrinterCallback = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            Log.d("///////////2","onConnected")
            sunmiPrinterService = service
            // The service is stored before the check, so isExist already reports true even if
            // hasPrinter then finds no printer.
            checkSunmiPrinterService(service)
        }

        override fun onDisconnected() {
            Log.d("///////////2","onDisconnected")
            sunmiPrinterService = null
            sunmiPrinter = LostSunmiPrinter
        }
    }

    /**
     * Reports only whether a service reference is held; whether a printer was actually found is in
     * sunmiPrinter.
     */
    fun isExist(): Boolean {
        return sunmiPrinterService != null;
    }

    /**
     * initPrinter runs before the bind, and the service reference is only set later in
     * onConnected, so on a first call initPrinter returns at once; it only resets the printer when
     * startPrinter is called again after a connection.
     */
    fun startPrinter(context: Context?) {
        initPrinter()
        initSunmiPrinterService(context)
    }

    /**
     * init sunmi print service
     */
    fun initSunmiPrinterService(context: Context?) {
        try {
            // A false result or an InnerPrinterException both mark the status as NoSunmiPrinter.
            val ret = InnerPrinterManager.getInstance().bindService(
                context,
                innerPrinterCallback
            )
            if (!ret) {
                sunmiPrinter = NoSunmiPrinter
            }
        } catch (e: InnerPrinterException) {
            e.printStackTrace()
            sunmiPrinter = NoSunmiPrinter
        }
    }

    /**
     * deInit sunmi print service
     */
    fun deInitSunmiPrinterService(context: Context?) {
        try {
            // Unbinds only when connected, then clears the reference and marks the printer as lost
            // directly instead of waiting for onDisconnected.
            if (sunmiPrinterService != null) {
                InnerPrinterManager.getInstance().unBindService(
                    context,
                    innerPrinterCallback
                )
                sunmiPrinterService = null
                sunmiPrinter = LostSunmiPrinter
            }
        } catch (e: InnerPrinterException) {
            e.printStackTrace()
        }
    }

    private fun checkSunmiPrinterService(service: SunmiPrinterService) {
        // If hasPrinter throws, ret stays false and the status falls to NoSunmiPrinter.
        var ret = false
        try {
            ret = InnerPrinterManager.getInstance().hasPrinter(service)
        } catch (e: InnerPrinterException) {
            e.printStackTrace()
        }
        sunmiPrinter = if (ret) FoundSunmiPrinter else NoSunmiPrinter
    }

    /**
     * init printer
     */
    fun initPrinter() {
        if (sunmiPrinterService == null) {
            return
        }
        try {
            // A null result callback is passed here and in most calls below, so success is not
            // reported back.
            sunmiPrinterService!!.printerInit(null)
        } catch (e: RemoteException) {
            handleRemoteException(e)
        }
    }

    /**
     * print 3 lines
     */
    fun print3Line() {
        if (sunmiPrinterService == null) {
            return
        }
        try {
            // Feeds three empty lines.
            sunmiPrinterService!!.lineWrap(3, null)
        } catch (e: RemoteException) {
            handleRemoteException(e)
        }
    }

    /**
     * print text
     * @param size text size
     * @param isBold is bold
     * @param isUnderLine is under line
     */
    fun printText(content: String?, size: Float, isBold: Boolean, isUnderLine: Boolean,typeface: String?) {
        if (sunmiPrinterService == null) {
            return
        }
        // 1002 = bold style, 1 = on, 2 = off
        try {
            // Bold is set through printer style 1002. If that remote call fails, the ESC bytes
            // from ESCUtil are sent instead, and if that also fails the method returns without
            // printing the text.
            sunmiPrinterService!!.setPrinterStyle(
                1002,
                if (isBold) 1 else 2
            )
        } catch (e: RemoteException) {
            if (isBold) {
                try {
                    sunmiPrinterService!!.sendRAWData(ESCUtil.boldOn(), null)
                } catch (e1: RemoteException) {
                    e1.printStackTrace()
                    return
                }
            } else {
                try {
                    sunmiPrinterService!!.sendRAWData(ESCUtil.boldOff(), null)
                } catch (e1: RemoteException) {
                    e1.printStackTrace()
                    return
                }
            }
        }
        try {
            // 1003 = underline style
            try {
                // A failure in the underline fallback falls through to the outer catch, which
                // skips printing the text.
                sunmiPrinterService!!.setPrinterStyle(
                    1003,
                    if (isUnderLine) 1 else 2
                )
            } catch (e: RemoteException) {
                if (isUnderLine) {
                    sunmiPrinterService!!.sendRAWData(ESCUtil.underlineWithOneDotWidthOn(), null)
                } else {
                    sunmiPrinterService!!.sendRAWData(ESCUtil.underlineOff(), null)
                }
            }
            // The text is printed with the given typeface and size after both styles are applied.
            sunmiPrinterService!!.printTextWithFont(content, typeface, size, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * print bar code
     * @param data content
     * @param symbology Coding format
     * @param height Height
     * @param width Width
     * @param textposition Text location
     */
    fun printBarCode(
        data: String?,
        symbology: Int,
        height: Int,
        width: Int,
        textposition: Int
    ) {
        if (sunmiPrinterService == null) {
            return
        }
        try {
            // Any RemoteException is logged and the barcode is skipped.
            sunmiPrinterService!!.printBarCode(data, symbology, height, width, textposition, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * print qr code
     * @param data content
     * @param modulesize Block size in points
     * @param errorlevel Error correction level
     */
    fun printQr(data: String?, modulesize: Int, errorlevel: Int) {
        if (sunmiPrinterService == null) {
            return
        }
        try {
            // printReceipt uses this with module size 10 and error level 3 for the take-away code.
            sunmiPrinterService!!.printQRCode(data, modulesize, errorlevel, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * print picture
     * @param bitmap Print pictures
     * @param orientation not used
     */
    fun printBitmap(bitmap: Bitmap?, orientation: Int) {
        if (sunmiPrinterService == null) {
            return
        }
        try {
            sunmiPrinterService!!.printBitmap(bitmap, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Is it black mark mode
     *
     * @return true : black mark mode | false : non black mark mode
     */
    fun isBlackLabelMode(): Boolean {
        if (sunmiPrinterService != null) {
            return try {
                // A RemoteException reads as false, the same result as having no service.
                sunmiPrinterService!!.printerMode == 1
            } catch (e: RemoteException) {
                false
            }
        }
        return false
    }

    /**
     * Is it label mode
     *
     * @return true : label mode | false : non label mode
     */
    fun isLabelMode(): Boolean {
        if (sunmiPrinterService != null) {
            return try {
                sunmiPrinterService!!.printerMode == 2
            } catch (e: RemoteException) {
                false
            }
        }
        return false
    }

    /**
     * print transaction receipt
     */
    fun printTrans(context: Context?, callback: InnerResultCallback?) {
        // When disconnected this returns without ever invoking callback.
        if (sunmiPrinterService == null) {
            return
        }
        try {
            // Nothing is queued between entering and leaving buffer mode. callback receives the
            // result of the commit.
            sunmiPrinterService!!.enterPrinterBuffer(true)
            sunmiPrinterService!!.exitPrinterBufferWithCallback(true, callback)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun printReceipt(context: Context, receipt: Receipt) {
        if (sunmiPrinterService == null) {
            Log.d("/////////////////","sunmiPrinterService == null")
            return
        }
        try {
            // The paper value is read once and passed to each addDelimiter call to choose the dash
            // line length.
            val paper = sunmiPrinterService!!.printerPaper
            sunmiPrinterService!!.printerInit(null)
            sunmiPrinterService!!.setFontSize(30f, null)
            printNewlineWithSpace(3)
            // Alignment 1 centres the logo; the column code uses 0 for left and 2 for right.
            sunmiPrinterService?.setAlignment(1,null)
            sunmiPrinterService!!.printBitmap(receipt.appLogo,null)
            printVendorNameWithAddress(receipt.vendorNameWithAddress)
            printOrderCreatedDate(receipt.createdAt)
            printOrderId(receipt.orderId)
            printItemCount(receipt.itemCountText)
            printReceiptText(receipt.receiptTime)
            // The courier block is gated by its flag, while the other text sections skip
            // themselves when their text is empty.
            if (receipt.showCourierInfo) {
                printCourierInfo(receipt.courierInfo)
            }
            printCustomerInfo(receipt.customerInfo)
            printOrderComment(receipt.orderComment)
            printNewLine(1)
            addDelimiter(paper)
            printOrderProducts(receipt.orders)
            // The cutlery and total rows always print, even when their name is empty.
            printCutleryCount(receipt.cutleryName,receipt.cutleryCount)
            addDelimiter(paper)
            printTotalPrice(receipt.totalName,receipt.totalPrice)
            printNewlineWithSpace(1)
            sunmiPrinterService?.setAlignment(1,null)
            printPayInfo(receipt.payInfoTitle,receipt.payInfoDescription)
            // Re-centres before the QR code because printPayInfo leaves alignment at 0 through
            // createPrintText.
            sunmiPrinterService?.setAlignment(1,null)
            // The QR code is printed only when takeAwayCode is non-null, using its toString form.
            receipt.takeAwayCode?.let { code ->
                printQr(code.toString(), 10, 3)
            }
            printOrderCode(receipt.codeText)
            printThanksText(receipt.thanksText)
            printSupportText(receipt.supportText)
            printNewlineWithSpace(4)
        } catch (e: RemoteException) {
            e.printStackTrace()
            Log.d("/////////////////", "Error " + e)
        }
    }

    /**
     * Each section helper below passes createPrintText the text, font size, alignment (0 left, 1
     * centre), an addSpace flag and a bold flag.
     */
    private fun printVendorNameWithAddress(text: String) {
        if (text.isNotEmpty()) {
            printNewlineWithSpace(2)
            createPrintText(text, 24f, 1, false, false)
        }
    }

    private fun printOrderCreatedDate(date: String) {
        if (date.isNotEmpty()) {
            printNewlineWithSpace(1)
            createPrintText(date, 24f, 1, false, false)
            printNewlineWithSpace(2)
        }
    }

    private fun printOrderId(orderId: String) {
        if (orderId.isNotEmpty()) {
            // The order id is the largest text on the receipt: size 64, centred and bold.
            createPrintText(orderId, 64f, 1, false, true)
            printNewlineWithSpace(1)
        }
    }

    private fun printItemCount(text: String) {
        if (text.isNotEmpty()) {
            createPrintText(text, 32f, 1, false, false)
            printNewlineWithSpace(1)
        }
    }

    private fun printReceiptText(text: String) {
        if (text.isNotEmpty()) {
            printNewLine(1)
            createPrintText(text, 26f, 0, false, false)
        }
    }

    private fun printCourierInfo(text: String) {
        if (text.isNotEmpty()) {
            printNewLine(1)
            createPrintText(text, 24f, 0, false, false)
        }
    }

    private fun printCustomerInfo(text: String) {
        if (text.isNotEmpty()) {
            printNewLine(1)
            createPrintText(text, 24f, 0, false, false)
        }
    }

    private fun printOrderComment(text: String) {
        if (text.isNotEmpty()) {
            printNewLine(1)
            // The order comment is prefixed with a speech-balloon emoji.
            createPrintText("💬 $text", 24f, 0, false, false)
        }
    }

    /**
     * Each item becomes a bold 26-size two-column row of name against "count x price"; for example
     * count 2 and price "5.00" give "2 x 5.00". Add-ons use 22-size non-bold rows, and parameter
     * add-ons show only their price.
     */
    private fun printOrderProducts(orders: List<OrderItem>) {
        orders.forEach { order ->
            createPrintTable(order.name, "${order.count} x ${order.price}", 26f,true)
            if (order.additional.isNotEmpty()) {
                order.additional.forEach { additional ->
                    createPrintTable(additional.name, if (additional.isParam) additional.price else "${additional.count} x ${additional.price}", 22f,false)
                }
            }
            if (order.comment.isNotEmpty()) {
                // addSpace is false, so printNewLine ends the comment line.
                createPrintText("💬 ${order.comment}", 22f, 0, false, false)
                printNewLine(1)
            }
        }
    }

    private fun printCutleryCount(name: String, count: Int) {
        createPrintTable(name, "$count", 26f,true)
        // Bold is switched off after the bold row so the delimiter that follows, which sets no
        // style, is not printed bold.
        changeTextStyle(false)
    }

    private fun printTotalPrice(name: String, price: String) {
        createPrintTable(name, price, 26f,true)
        changeTextStyle(false)
    }

    /**
     * Leaves alignment at 0 (left), since both texts here are left-aligned through
     * createPrintText.
     */
    private fun printPayInfo(text: String, description: String) {
        printNewLine(1)
        createPrintText(text, 36f, 0, false, true)
        if (description.isNotEmpty()) {
            printNewLine(1)
            createPrintText(description, 22f, 0, false, false)
        }
        printNewlineWithSpace(2)
    }

    private fun printThanksText(text: String) {
        // Always printed, even when the text is empty: centred, bold, size 28, with padding on
        // both sides.
        printNewlineWithSpace(2)
        createPrintText(text, 28f, 1, false,true)
        printNewlineWithSpace(2)
    }

    private fun printOrderCode(text: String) {
        if (text.isNotEmpty()) {
            createPrintText(text, 32f, 1, false, false)
        }
    }

    private fun printSupportText(text: String) {
        if (text.isNotEmpty()) {
            createPrintText(text, 22f, 1, false, false)
        }
    }





    /**
     * Only logs the stack trace; the calling method just stops that print step.
     */
    private fun handleRemoteException(e: RemoteException) {
        e.printStackTrace()
    }

    /**
     * Prints count bare line breaks; for example 2 gives "\n\n".
     */
    private fun printNewLine(count: Int) {
        sunmiPrinterService?.printText("\n".repeat(count), null)
    }

    /**
     * Repeats "\n " count times; for example 2 gives "\n \n ". The trailing space stays on the
     * current line, so text printed next follows that space.
     */
    private fun printNewlineWithSpace(count: Int) {
        sunmiPrinterService?.printText("\n ".repeat(count), null)
    }

    /**
     * Density values are both 40, so decodeResource does no density scaling, and the bitmap prints
     * with the alignment set just before.
     */
    private fun createPrintLogo(context: Context, pictureId: Int, alignment: Int) {
        try {
            sunmiPrinterService?.let { service ->
                service.setAlignment(alignment, null)
                val options = BitmapFactory.Options().apply {
                    this.inTargetDensity = 40
                    this.inDensity = 40
                }
                val logoBitmap =
                    BitmapFactory.decodeResource(context.resources, pictureId, options)
                service.printBitmap(logoBitmap, null)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Glide loads the image asynchronously at 160x160 and prints it when ready. onNext is called
     * once, after printing or on load failure or a thrown error, so the caller can continue the
     * receipt.
     */
    private fun createPrintLogo(context: Context, url: String, alignment: Int, onNext: () -> Unit) {
        try {
            sunmiPrinterService?.let { service ->
                service.setAlignment(alignment, null)
                Glide.with(context).asBitmap().load(url)
                    .override(160, 160)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap, transition: Transition<in Bitmap>?
                        ) {
                            sunmiPrinterService?.printBitmap(resource, null)
                            onNext()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            onNext()
                        }

                        // Nothing is held beyond the callback, so clearing needs no work.
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            onNext()
        }
    }

/**
 * Returns a new bitmap 15% taller than the original, with the original at the top and the text
 * centred in the white band below. For example, height 400 gives a 60-pixel band, a 460-pixel
 * result and a 40-pixel target text height.
 */
private fun addStampToImage(originalBitmap: Bitmap, context: Context): Bitmap {
    val stampHeight = (originalBitmap.height * 0.15).toInt()
    // Create a new bitmap with extra space for the stamp
    val resultBitmap = Bitmap.createBitmap(
        originalBitmap.width,
        originalBitmap.height + stampHeight,
        Bitmap.Config.ARGB_8888
    )

    val canvas = Canvas(resultBitmap)
    canvas.drawColor(Color.WHITE)  // Fill the background with white

    // Draw the original image on the canvas
    canvas.drawBitmap(originalBitmap, 0f, 0f, null)

    // Screen density
    val density = context.resources.displayMetrics.density

    // Set up the paint for drawing the stamp
    val paint = Paint().apply {
        color = Color.BLACK
    }

    // Dynamically set the text size based on the original bitmap height
    val stampText = "Alexis jb jb jb jb jbj jbjbjbj jbj b jbjbjjbj jbjbjb jbjbjbj 123"
    // Text height is targeted at 10% of the original height and is measured with getTextBounds
    // after scaling.
    val adjustedPaint = setTextSizeForHeight(paint, (originalBitmap.height * 0.1).toFloat(), stampText)

    val rect = Rect()
    adjustedPaint.getTextBounds(stampText, 0, stampText.length, rect)

    // Adjust canvas position for stamp
    val x =
        canvas.width / 2 - rect.width() / 2
    // y is the text baseline: band middle plus half the text height. For example, 400 + 30 + 20
    // gives 450.
    val y =
        originalBitmap.height + stampHeight / 2 + rect.height() / 2

    // Draw the stamp text at the bottom
    canvas.drawText(stampText, x.toFloat(), y.toFloat(), adjustedPaint)

    return resultBitmap
}

    /**
     * Measures the text at size 48 and scales linearly. For example, a bounds height of 36 and a
     * desired 40 give 48 × 40 / 36 ≈ 53.3. The same Paint is mutated and returned, and a bounds
     * height of 0 makes the float division yield infinity or NaN.
     */
    private fun setTextSizeForHeight(paint: Paint, desiredHeight: Float, text: String): Paint {
        val testTextSize = 48f
        paint.textSize = testTextSize
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        val desiredTextSize = testTextSize * desiredHeight / bounds.height()
        paint.textSize = desiredTextSize
        return paint
    }

    /**
     * Sets bold, then alignment, then prints with the font size passed straight to
     * printTextWithFont, so the global font size set by setFontSize is left as it was. Any
     * Throwable is logged, so a failing section does not stop printReceipt.
     */
    private fun createPrintText(
        text: String, fontSize: Float, alignment: Int, addSpace: Boolean, bold: Boolean
    ) {
        try {
            sunmiPrinterService?.let { service ->
                service.let {
                    // If the style call fails, the ESC bold bytes are sent instead; a failure
                    // there reaches the outer Throwable catch and skips the text.
                    try {
                        it.setPrinterStyle(
                            1002, if (bold) {
                                1
                            } else {
                                2
                            }
                        )
                    } catch (e: RemoteException) {
                        if (bold) {
                            sunmiPrinterService?.sendRAWData(ESCUtil.boldOn(), null)
                        } else {
                            sunmiPrinterService?.sendRAWData(ESCUtil.boldOff(), null)
                        }

                    }
                }
                sunmiPrinterService?.setAlignment(alignment, null)
                // With addSpace true, a line break is appended after the text.
                val newText = if (addSpace) {
                    "$text\n"
                } else {
                    text
                }
                sunmiPrinterService?.printTextWithFont(newText, null, fontSize, null)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Prints one row split into two equal-weight columns, left-aligned and right-aligned. A null
     * fontSize uses 30, and the size set here stays in effect for later prints until changed.
     */
    private fun createPrintTable(value1: String, value2: String, fontSize: Float?, bold: Boolean) {
        try {
            sunmiPrinterService?.let { service ->
                val text = arrayOf(value1, value2)
                val width = intArrayOf(1, 1)
                // left column aligned left (0), right column aligned right (2)
                val align = intArrayOf(0, 2)
                if (fontSize != null) {
                    service.setFontSize(fontSize, null)
                } else {
                    service.setFontSize(30f, null)
                }
                changeTextStyle(bold)
                sunmiPrinterService?.printColumnsString(text,
                    width,
                    align,
                    null)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Sets the font size to 30, which stays in effect afterwards. Paper value 1 prints 25 dashes,
     * and any other value prints 41.
     */
    private fun addDelimiter(paper: Int) {
        sunmiPrinterService?.let { service ->
            service.setFontSize(30f, null)
            try {
                sunmiPrinterService?.let { service ->
                    if (paper == 1) {
                        service.printText("-------------------------\n",
                            null)
                    } else {
                        service.printText("-----------------------------------------\n",
                            null)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Applies bold through printer style 1002 (1 on, 2 off) and falls back to ESC bytes on a
     * RemoteException; a failure in the fallback is only logged by the outer catch.
     */
    private fun changeTextStyle(bold: Boolean) {
        try {
            sunmiPrinterService?.let { service ->
                if (bold) {
                    try {
                        service.setPrinterStyle(1002,
                            1)
                    } catch (e: RemoteException) {
                        sunmiPrinterService!!.sendRAWData(ESCUtil.boldOn(), null)
                    }
                } else {
                    try {
                        service.setPrinterStyle(1002,
                            2)
                    } catch (e: RemoteException) {
                        sunmiPrinterService!!.sendRAWData(ESCUtil.boldOff(), null)
                    }

                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
