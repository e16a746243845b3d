/*
 * Turns raw MotionEvents into down, move, up and gesture-end callbacks on a GestureListener,
 * reporting moves as deltas from the last seen position. onTouchEvent is the entry point. When
 * enabled, it dispatches the event, then for up or cancel also calls onGestureEnd with the final
 * coordinates.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent

class TouchGestureDetector(
    ctx: Context,
    private val listener: gestures.GestureListener,
    touchSlop: Int,
    pointerSlop: Int
) {
    /**
     * Set on down and after each non-zero move, so every delta is measured from the previous
     * reported position.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var deltaX = 0f
    private var deltaY = 0f

    private val gestureHelper = ScaleGestureHelper(ctx)

    private fun dispatchTouch(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val pointerCount = event.pointerCount
        // event.x and event.y belong to the first pointer, so extra fingers do not change the
        // deltas.
        val curX = event.x
        val curY = event.y
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = curX
                lastY = curY
                listener.onDown()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // For example, last (100, 50) and current (103, 50) give onMove(3, 0), after which
                // last becomes (103, 50).
                deltaX = curX - lastX
                deltaY = curY - lastY

                // A move with no change is skipped, and the stored position is left as it was.
                if (deltaX != 0f || deltaY != 0f) {
                    listener.onMove(deltaX, deltaY)

                    lastX = curX
                    lastY = curY
                }

                return true
            }

            MotionEvent.ACTION_UP -> {
                listener.onUp()
                return true
            }

            // Cancel sends no onUp, but onTouchEvent still calls onGestureEnd for it.
            MotionEvent.ACTION_CANCEL -> return true
            else -> return false
        }
    }

    private var enabled = true

    fun isEnabled() = enabled

    /** A disabled detector takes no touch events. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enabled) return false
        val action = event.actionMasked
        val handled = dispatchTouch(event)

        // For up, onUp has already run in dispatchTouch, so onGestureEnd always comes after it.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            val x = event.x
            val y = event.y

            listener.onGestureEnd(x, y)

            return true
        }

        return handled
    }
}
