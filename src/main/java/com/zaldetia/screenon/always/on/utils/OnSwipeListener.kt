/*
 * Turns a fling into the Direction of its larger travel, horizontal or vertical, and returns
 * whatever onSwipe returns for it, so a subclass consumes only the swipes it handles; the base
 * onSwipe consumes none.
 */
package com.zaldetia.screenon.always.on.utils

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Turns a fling into the direction it mostly went and reports it to onSwipe.
 */
open class OnSwipeListener : GestureDetector.SimpleOnGestureListener() {

    enum class Direction { up, down, left, right }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (e1 == null) return false
        val dx = e2.x - e1.x
        val dy = e2.y - e1.y
        // Equal travel counts as vertical: dx 30 and dy -30 give up.
        val direction = if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) Direction.right else Direction.left
        } else {
            if (dy > 0) Direction.down else Direction.up
        }
        return onSwipe(direction)
    }

    open fun onSwipe(direction: Direction): Boolean {
        return false
    }
}
