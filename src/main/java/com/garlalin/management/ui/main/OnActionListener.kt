/*
 * A callback that takes one optional string; each implementer decides what a null value means.
 */
package com.garlalin.management.ui.main

interface OnActionListener {
    fun onAction(value: String?)
}
