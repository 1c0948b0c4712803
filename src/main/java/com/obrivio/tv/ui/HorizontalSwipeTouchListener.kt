package com.obrivio.tv.ui

import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the parent intercept vertical gestures but keeps horizontal swipes
 * inside the [RecyclerView]. Never consumes the event itself.
 */
class HorizontalSwipeTouchListener : RecyclerView.SimpleOnItemTouchListener() {
    private var startX = 0f
    private var startY = 0f
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Records where the gesture started, since move deltas are measured from this point.
            MotionEvent.ACTION_DOWN -> {
                startX = e.x
                startY = e.y
            }
            // Runs on every move, so the lock can be released again; equal deltas let the parent
            // intercept.
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(e.x - startX)
                val dy = Math.abs(e.y - startY)
                // Once dominant axis is horizontal, lock the parent
                // out of the gesture.
                rv.parent?.requestDisallowInterceptTouchEvent(dx > dy)
            }
        }
        // Returning false leaves the touch to normal RecyclerView handling.
        return false
    }
}
