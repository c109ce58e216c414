/*
 * A serializable courier record whose name and phone Gson fills from JSON keys of the same names;
 * each is null when its key is absent.
 */
package com.garlalin.management.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Courier : Serializable {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("phone")
    var phone: String? = null
}
