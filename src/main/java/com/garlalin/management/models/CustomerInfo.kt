/*
 * A serializable customer record that Gson maps from JSON; each field, the nested Location
 * included, stays null when its key is absent.
 */
package com.garlalin.management.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CustomerInfo : Serializable {

    @SerializedName("customerName")
    var customerName: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("comment")
    var comment: String? = null

    @SerializedName("location")
    var location: Location? = null
}
