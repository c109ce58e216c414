// Stand-in for the permissionskt library (not served): asks the activity for the permissions that
// are not granted yet, and calls back with the result that the activity hands on.
package com.sembozdemir.permissionskt

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionCallbacks {
    internal var grantedAction: () -> Unit = {}
    internal var deniedAction: (List<String>) -> Unit = {}

    fun onGranted(action: () -> Unit) {
        grantedAction = action
    }

    fun onDenied(action: (List<String>) -> Unit) {
        deniedAction = action
    }
}

private val pendingRequests = mutableMapOf<Int, PermissionCallbacks>()
private var lastRequestCode = 0

fun Activity.askPermissions(vararg permissions: String, block: PermissionCallbacks.() -> Unit) {
    val callbacks = PermissionCallbacks().apply(block)
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
        callbacks.grantedAction()
        return
    }
    lastRequestCode = lastRequestCode % 0xFF + 1
    pendingRequests[lastRequestCode] = callbacks
    ActivityCompat.requestPermissions(this, missing.toTypedArray(), lastRequestCode)
}

fun Activity.handlePermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    val callbacks = pendingRequests.remove(requestCode) ?: return
    val denied = permissions.filterIndexed { index, _ ->
        grantResults.getOrNull(index) != PackageManager.PERMISSION_GRANTED
    }
    if (denied.isEmpty()) {
        callbacks.grantedAction()
    } else {
        callbacks.deniedAction(denied)
    }
}
