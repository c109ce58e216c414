/*
 * A callback for the three outcomes of a permission request; denied and never-ask-again name the
 * permissions concerned.
 */
package com.garlalin.management.utils

interface OnPermissionsListener {
    fun onGranted()

    fun onDenied(permissions: List<String>)

    fun onNeverAskAgain(permissions: List<String>)
}
