/*
 * A text field with a floating hint, an underline and a clear button, all inflated from one layout
 * into this FrameLayout. Focus changes on the inner EditText drive the look. While the field is
 * empty, gaining focus raises the hint by hintTransition and animates it to 12 sp. Losing focus
 * moves it back and animates it to 14 sp. The colours switch between secondary and the grays. The
 * text setter raises the hint without animation when it fills an empty field, and the top-level
 * helpers animate a TextView's size in sp.
 */
package com.garlalin.management.ui.main

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.garlalin.management.R
import com.garlalin.management.databinding.ViewCleanableEdittextBinding

class CleanableEditText @JvmOverloads constructor (
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
        ) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToRoot false and then added in init, so the layout's root becomes this
     * view's only child.
     */
    private val binding: ViewCleanableEdittextBinding =
        ViewCleanableEdittextBinding.inflate(LayoutInflater.from(context), this, false)
    // Vertical distance the hint moves between its resting and raised positions
    private val hintTransition: Float by lazy {
        // Lazy, so it is computed once, from the positions at first use, and never updated
        // afterwards.
        binding.vTvHint.y - binding.vFlTextContainer.y
    }

    init {
        addView(binding.root)
        initClickListener()
        with(binding.vEditText) {
            onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onFocusGained()
                } else {
                    onTextFocusLost()
                }
            }
        }
    }

    val editText: EditText = binding.vEditText

    var text: String
        get() = binding.vEditText.text.toString()
        set(newText) {
            with(binding) {
                // Checked before setText, because once the text is set the field is no longer
                // blank and the hint would stay resting over the text.
                if (newText != "" && vEditText.text.isBlank()) {
                    // Waits for layout so hintTransition reads laid-out positions; the hint then
                    // jumps up and shrinks with no animation.
                    root.doOnLayout { _ ->
                        vTvHint.y -= hintTransition
                        vTvHint.textSize = 12F
                    }
                }
                vEditText.setText(newText)
            }
        }
    var hint: String
        get() = binding.vTvHint.text.toString()
        set(newHint) {
             binding.vTvHint.text = newHint
        }

    private fun onFocusGained() = with(binding) {
        // Only an empty field moves the hint; with text present it is already raised, so only the
        // colours change.
        if (vEditText.text.isBlank()) {
            vTvHint.apply {
                animate().yBy(-hintTransition).duration = ANIMATION_DURATION
                animateTextSize(12f, ANIMATION_DURATION)
            }
        }
        vTvHint.setTextColor(ContextCompat.getColor(context, R.color.secondary))
        vUnderline.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary))
    }
    // Not onFocusLost: the host's framework jar (android-all) has a hidden View.onFocusLost
    private fun onTextFocusLost() = with(binding) {
        if (vEditText.text.isBlank()) {
            vTvHint.apply {
                animate().yBy(hintTransition - vTvHint.y).duration = ANIMATION_DURATION
                animateTextSize(14f, ANIMATION_DURATION)
            }
        }
        vTvHint.setTextColor(ContextCompat.getColor(context, R.color.gray_2))
        vUnderline.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_4))
    }

    /**
     * Clearing the inner EditText first fires its focus listener, so onTextFocusLost restores the hint
     * and colours.
     */
    override fun clearFocus() {
        with(binding) { vEditText.clearFocus() }
        super.clearFocus()
    }

    private fun initClickListener() {
        binding.vBtnClear.setOnClickListener {
            // Clears the text only; the hint does not move until the focus changes.
            binding.vEditText.setText("")
        }
    }

    fun addTextChangedListener(watcher: TextWatcher) {
        binding.vEditText.addTextChangedListener(watcher)
    }

    fun setEditable(value: Boolean) {
        binding.vEditText.isEnabled = value
    }

}

val defaultAnimDuration by lazy { 200L }

fun TextView.animateTextSize(newSize: Float, duration: Long = defaultAnimDuration) {
    // textSize is in pixels while setTextSize(Float) takes sp, so the start value is converted: at
    // scaledDensity 3, 42 px starts the animation at 14 sp.
    ValueAnimator.ofFloat(pxToSp(textSize), newSize).apply {
        this.duration = duration
        this.interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { anim ->
            setTextSize(anim.animatedValue as Float)
        }
        start()
    }
}

fun pxToSp(px: Float): Float {
    return px / Resources.getSystem().displayMetrics.scaledDensity
}

const val ANIMATION_DURATION = 200L
