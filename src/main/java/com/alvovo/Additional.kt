/*
 * Holds one add-on entry with name, count, price text and flag.
 */
package com.alvovo

data class Additional(
    var name:String,
    var count: Int,
    val price: String,
    var isParam: Boolean
)
