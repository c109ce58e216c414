/*
 * Gson models of an order's contents. OrderItems holds the product list and the cutlery count, and
 * each OrderProduct nests its parameter and component lists. Every field is nullable, so a missing
 * JSON key leaves null rather than failing. Prices are BigDecimal, so amounts keep their exact
 * decimal digits.
 */
package com.garlalin.management.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

class OrderItems : Serializable {

    @SerializedName("products")
    var products: List<OrderProduct>? = null

    @SerializedName("cutlery")
    var cutlery: Int? = null
}

class OrderProduct : Serializable {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("count")
    var count: Int? = null

    @SerializedName("totalPrice")
    var totalPrice: BigDecimal? = null

    @SerializedName("comment")
    var comment: String? = null

    @SerializedName("parameters")
    var parameters: List<ProductParameter>? = null

    @SerializedName("components")
    var components: List<ProductComponent>? = null
}

class ProductParameter : Serializable {

    @SerializedName("name")
    var name: String? = null

    @SerializedName("price")
    var price: BigDecimal? = null
}

class ProductComponent : Serializable {

    @SerializedName("name")
    var name: String? = null

    /**
     * A component's count and price are kept apart; nothing in these classes multiplies them.
     */
    @SerializedName("count")
    var count: Int? = null

    @SerializedName("price")
    var price: BigDecimal? = null
}
