/*
 * Order record filled by Gson, where each property binds to the JSON key named in its
 * @SerializedName. Serializable lets the object go through Java serialization.
 */
package com.garlalin.management.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * Every property is nullable and starts as null, so a key missing from the JSON stays null instead
 * of failing the parse.
 */
class OrderModel : Serializable {

    @SerializedName("balanceModel")
    var balanceModel: String? = null

    @SerializedName("commentForCustomer")
    var commentForCustomer: String? = null

    @SerializedName("contactParams")
    var contactParams: ContactParams? = null

    @SerializedName("courier")
    var courier: Courier? = null

    /**
     * Timestamps are kept as raw strings, and nothing here parses them or handles time zones.
     */
    @SerializedName("createdAt")
    var createdAt: String? = null

    @SerializedName("customerInfo")
    var customerInfo: CustomerInfo? = null

    @SerializedName("deliveryTime")
    var deliveryTime: String? = null

    @SerializedName("estimatedCompletionDuration")
    var estimatedCompletionDuration: Int? = null

    @SerializedName("estimatedCookingEndAt")
    var estimatedCookingEndAt: String? = null

    @SerializedName("estimatedOrderDeliveryTime")
    var estimatedOrderDeliveryTime: String? = null

    @SerializedName("items")
    var items: OrderItems? = null

    @SerializedName("locale")
    var locale: LocaleResponse? = null

    @SerializedName("orderId")
    var orderId: Int? = null

    @SerializedName("paymentType")
    var paymentType: String? = null

    @SerializedName("receiptType")
    var receiptType: String? = null

    @SerializedName("statusUpdateAt")
    var statusUpdateAt: String? = null

    @SerializedName("takeAwayCode")
    var takeAwayCode: Int? = null

    /**
     * BigDecimal keeps the price's decimal digits exact instead of rounding them through a binary
     * double.
     */
    @SerializedName("totalPrice")
    var totalPrice: BigDecimal? = null

    @SerializedName("vendorAddress")
    var vendorAddress: String? = null

    @SerializedName("vendorAvatar")
    var vendorAvatar: ImageDTO? = null

    @SerializedName("vendorAvatarPath")
    var vendorAvatarPath: String? = null

    @SerializedName("vendorId")
    var vendorId: Int? = null

    /**
     * Location holds coordinates plus addresses, and its getSimpleAddress gives a display string
     * with fallbacks.
     */
    @SerializedName("vendorLocation")
    var vendorLocation: Location? = null

    @SerializedName("vendorName")
    var vendorName: String? = null
}
