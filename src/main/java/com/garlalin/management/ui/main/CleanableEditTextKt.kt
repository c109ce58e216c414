@file:JvmName("CleanableEditTextKt")

package com.garlalin.management.ui.main

import android.animation.ValueAnimator
import android.content.res.Resources
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

val defaultAnimDuration by lazy { 200L }

/**
 * textSize is in pixels and setTextSize(Float) takes sp, so the start value is converted. For
 * example, 42px at scaledDensity 3 gives 14sp.
 */
fun TextView.animateTextSize(newSize: Float, duration: Long = defaultAnimDuration) {
    ValueAnimator.ofFloat(pxToSp(textSize), newSize).apply {
        this.duration = duration
        this.interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { anim ->
            setTextSize(anim.animatedValue as Float)
        }
        start()
    }
}

/**
 * Uses system display metrics, not the view's own context.
 */
fun pxToSp(px: Float): Float {
    return px / Resources.getSystem().displayMetrics.scaledDensity
}

const val ANIMATION_DURATION = 200L
