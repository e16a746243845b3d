/*
 * Decides whether a multi-touch gesture starts near a screen edge. It compares the primary
 * pointer's raw position and the second pointer's adjusted position against a margin of the
 * system's scaled edge slop, measured on each side of the display.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Just some helpers around multi-touch events near the screen edges.
 *
 */
class ScaleGestureHelper(private val ctx: Context) {

    private val edgeSlop: Float
    private var maxX: Float = 0.toFloat()
    private var maxY: Float = 0.toFloat()

    init {
        edgeSlop = ViewConfiguration.get(ctx).scaledEdgeSlop.toFloat()
    }

    fun getPointerX(event: MotionEvent, pointerIdx: Int): Float {
        // The second pointer has no raw coordinate, so this difference between the primary
        // pointer's view and raw positions is added to its position. An index past pointerCount
        // yields 0f.
        val awayfromRawX = event.x - event.rawX
        return if (pointerIdx < event.pointerCount) event.getX(pointerIdx) + awayfromRawX else 0f
    }

    fun getPointerY(event: MotionEvent, pointerIdx: Int): Float {
        val awayfromRawY = event.y - event.rawY
        return if (pointerIdx < event.pointerCount) event.getY(pointerIdx) + awayfromRawY else 0f
    }

    fun isNearEdge(event: MotionEvent): Boolean {
        val dm = ctx.resources.displayMetrics
        val widthPixels = dm.widthPixels.toFloat()
        val heightPixels = dm.heightPixels.toFloat()
        // Recomputed on every call, so a change in display size is picked up. For example, width
        // 1080 and slop 24 give maxX 1056.
        maxX = widthPixels - edgeSlop
        maxY = heightPixels - edgeSlop


        val rawX = event.rawX
        val rawY = event.rawY
        // With a single pointer, these are 0f, which lies below any positive edgeSlop, so the
        // method then returns true.
        val x2 = getPointerX(event, 1)
        val y2 = getPointerY(event, 1)

        val edgeX = rawX < edgeSlop || rawX > maxX
        val edgeY = rawY < edgeSlop || rawY > maxY

        val edge2X = x2 < edgeSlop || x2 > maxX
        val edge2Y = y2 < edgeSlop || y2 > maxY

        return if (edgeX || edgeY) true else if (edge2X || edge2Y) true else false
    }
}
