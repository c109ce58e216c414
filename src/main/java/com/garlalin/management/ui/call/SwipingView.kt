package com.garlalin.management.ui.call

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The thumb of a swipe control: it follows the finger along its parent, and emits once when it is
 * dragged onto the finish view. Let go before that, it slides back.
 */
class SwipingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private val onSwipeSubject = PublishSubject.create<Unit>()
    private var finishView: View? = null
    private var touchOffset = 0f
    private var isSwiped = false

    fun setFinishView(view: View) {
        finishView = view
    }

    fun getOnSwipeObservable(): Observable<Unit> = onSwipeSubject

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val finish = finishView ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touchOffset = event.rawX - translationX
            MotionEvent.ACTION_MOVE -> {
                translationX = (event.rawX - touchOffset).coerceIn(0f, finish.x + finish.width - left - width)
                if (!isSwiped && x + width >= finish.x) {
                    isSwiped = true
                    onSwipeSubject.onNext(Unit)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!isSwiped) animate().translationX(0f)
        }
        return true
    }
}
