/*
 * Drives a CleanableEditText inside a Robolectric activity, next to a plain EditText whose only
 * job is to take focus away, and checks its text, hint, clear button and floating-hint animation.
 * Layout and animation only move forward when the test idles the main looper. So each step that
 * starts layout or an animation must call idle() before any position, size or color is read.
 */
package com.garlalin.management.ui.main

import android.app.Activity
import android.os.Looper
import android.text.Editable
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlalin.management.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CleanableEditTextTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val field = CleanableEditText(activity)
    private val otherField = EditText(activity)

    /**
     * Kotlin runs initializers in text order, so this block runs before hint and restingY below.
     * Its idle() lets layout place the hint, so restingY holds the laid-out resting position
     * rather than a pre-layout 0.
     */
    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(otherField)
        })
        idle()
    }

    private val hint = field.findViewById<TextView>(R.id.vTvHint)
    private val restingY = hint.y

    /**
     * Advances the main looper's clock by millis and runs whatever falls due. The tests use 300 ms
     * as the time the hint animation needs to finish.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * textSize is in pixels, so 12 sp and 14 sp are converted with the activity's display metrics
     * before they are compared.
     */
    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, activity.resources.displayMetrics)

    private fun color(id: Int) = ContextCompat.getColor(activity, id)

    @Test
    fun `text, hint, clear button, editable switch and text watcher`() {
        field.hint = "Partner name"
        assertEquals("Partner name", field.hint)
        assertEquals("Partner name", hint.text)
        var watched = ""
        field.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                watched = s.toString()
            }
        })

        // Non-empty text floats the hint to the top (y 0) at 12 sp even though the field has no
        // focus.
        field.text = "acme"
        assertEquals("acme", field.text)
        assertEquals("acme", watched)
        idle()
        assertEquals(0f, hint.y, 0.5f)
        assertEquals(sp(12f), hint.textSize, 0.01f)

        field.findViewById<View>(R.id.vBtnClear).performClick()
        assertEquals("", field.text)
        assertEquals("", watched)

        field.setEditable(false)
        assertFalse(field.editText.isEnabled)
    }

    @Test
    fun `the hint floats up on focus and back down when a blank field loses it`() {
        field.editText.requestFocus()
        idle(300)
        assertEquals(0f, hint.y, 0.5f)
        assertEquals(sp(12f), hint.textSize, 0.01f)
        assertEquals(color(R.color.secondary), hint.currentTextColor)

        // Moving focus away while the field is blank sends the hint back to restingY, at 14 sp and
        // in gray_2.
        otherField.requestFocus()
        idle(300)
        assertEquals(restingY, hint.y, 0.5f)
        assertEquals(sp(14f), hint.textSize, 0.01f)
        assertEquals(color(R.color.gray_2), hint.currentTextColor)
    }
}
