/*
 * Serializable holder for an address and its coordinates; getSimpleAddress picks the best
 * available address text.
 */
package com.garlalin.management.models

import java.io.Serializable

class Location(
    var formattedAddress: String? = "",
    var shortAddress: String? = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    var shortAddressExt: String? = "",
): Serializable {
    /**
     * A null or empty shortAddress falls back to formattedAddress, or to an empty string when that
     * is also null.
     */
    fun getSimpleAddress(): String = shortAddress?.let {
        if (it.isEmpty()) {
            formattedAddress ?: ""
        } else it
    } ?: formattedAddress ?: ""
}
