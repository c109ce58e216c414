/*
 * Holds everything one receipt needs: preformatted text values, a logo bitmap, the list of ordered
 * items, and the label strings shown beside them.
 */
package com.alvovo

import android.graphics.Bitmap

/**
 * Only orders has a default, so every other field must be passed in; takeAwayCode alone may be
 * null. The generated copy is shallow, so copies share the same bitmap and item list.
 */
data class Receipt (
    //Receipt Data
    var vendorNameWithAddress:String,
    var orderId:String,
    var createdAt: String,
    var itemCountText:String,
    var receiptTime:String,
    var courierInfo: String,
    var customerInfo: String,
    var orderComment: String,
    var imageLink: String,
    var appLogo: Bitmap,
    var totalPrice: String,
    var orders: List<OrderItem> = emptyList(),
    var showCourierInfo: Boolean,
    var cutleryName: String,
    var cutleryCount: Int,
    var takeAwayCode: Int?,
    //Receipt Text Data
    var codeText: String,
    var payInfoTitle: String,
    var payInfoDescription: String,
    var thanksText: String,
    var supportText: String,
    var totalName: String
    )
