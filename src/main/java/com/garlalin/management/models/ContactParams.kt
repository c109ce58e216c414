/*
 * A serializable holder for one nullable field, orderTrouble, that Gson maps from JSON.
 */
package com.garlalin.management.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ContactParams : Serializable {

    @SerializedName("orderTrouble")
    var orderTrouble: String? = null
}
