/*
 * Holds one ordered entry; add-ons default to an empty list.
 */
package com.alvovo

data class OrderItem(
    var name: String,
    var count: Int,
    var price: String,
    var additional: List<Additional> = listOf(),
    var comment: String
)
