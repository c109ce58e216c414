/*
 * A serializable pair of currency code and selected locale that Gson maps from JSON; either may be
 * null.
 */
package com.garlalin.management.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LocaleResponse : Serializable {

    @SerializedName("currencyCode")
    var currencyCode: String? = null

    @SerializedName("selectedLocale")
    var selectedLocale: String? = null
}
