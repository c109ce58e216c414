/*
 * Builds the main activity's view binding as a function object: it finds the activity's root view
 * and binds ActivityMainBinding to it.
 */
package com.garlalin.management.ui.main

import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding
import by.kirich1409.viewbindingdelegate.internal.findRootView
import com.garlalin.management.databinding.ActivityMainBinding

class ActivityMainBindingFactory : (ComponentActivity) -> ViewBinding {
    override fun invoke(activity: ComponentActivity): ViewBinding {
        return ActivityMainBinding.bind(findRootView(activity))
    }
}
