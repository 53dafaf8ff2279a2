/*
 * Intercept and touch handling share one gesture state through track. Once the gesture is a drag,
 * moveTo shifts the first child's translationY and reports it, and up or cancel animates it back
 * through moveTo.
 */
package com.solreno.wdt.photoview

import android.animation.ValueAnimator
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max

/**
 * The swipe-back frame of a photo cell. A downward drag that its content leaves to it moves the
 * content down with the finger and reports the dragged fraction of the frame's height; on release
 * the content slides back, reported down to 0.
 */
class SwipeBackLayout(context: Context) : FrameLayout(context) {

    interface OnSwipeBackListener {
        fun onSwipe(fractionAnchor: Float)
    }

    private var listener: OnSwipeBackListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var dragging = false

    fun setOnSwipeBackListener(listener: OnSwipeBackListener) {
        this.listener = listener
    }

    /** The frame fills the cell it is put in, whatever its layout params. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = super.onMeasure(
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY),
    )

    /**
     * Once track says dragging, returning true sends the child a cancel and routes the rest of the
     * gesture to onTouchEvent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = track(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // track runs here too because, when no child takes the down, later events skip
        // onInterceptTouchEvent; max pins the child at 0 when the finger goes above its start.
        if (track(event) && event.actionMasked == MotionEvent.ACTION_MOVE) moveTo(max(0f, event.y - startY))
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            dragging = false
            // Animates from the child's current offset, or 0 without a child, over ValueAnimator's
            // default duration; the listener hears each step down to 0.
            val back = ValueAnimator.ofFloat(getChildAt(0)?.translationY ?: 0f, 0f)
            back.addUpdateListener { moveTo(it.animatedValue as Float) }
            back.start()
        }
        return true
    }

    /** Whether the touch is a downward drag, taller than wide and past the slop. */
    private fun track(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startX = event.x
            startY = event.y
            dragging = false
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE && !dragging) {
            val dy = event.y - startY
            // With a slop of 8, a move 20 down and 5 across starts a drag, while 20 down and 25
            // across, or 6 down, does not; once set, the flag holds until the next down.
            dragging = dy > touchSlop && dy > abs(event.x - startX)
        }
        return dragging
    }

    private fun moveTo(offset: Float) {
        val content = getChildAt(0) ?: return
        content.translationY = offset
        // Skipped while height is 0, before layout; a 300 offset in a 1200-high frame reports
        // 0.25.
        if (height > 0) listener?.onSwipe(offset / height)
    }
}
