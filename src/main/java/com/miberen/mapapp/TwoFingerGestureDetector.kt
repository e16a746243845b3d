/*
 * Turns two-finger touch input into rotation callbacks. onTouchEvent sends each event to
 * handleStart until a gesture is active, and to handleRotation after that. A second finger going
 * down stores a copy of the event as the start. The gesture begins at once unless the touch is
 * near an edge; then later moves are rechecked until it is not. Each move passes the angle between
 * the start and current finger-to-finger vectors to the listener, and reset recycles the stored
 * event copies.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import gestures.GestureListener
import kotlin.math.PI
import kotlin.math.atan2

class TwoFingerGestureDetector(ctx: Context, private val listener: GestureListener) {

    /**
     * The prev pair is the vector from finger 0 to finger 1 in the start event; the current pair
     * is the same vector in the latest event.
     */
    private var prevDeltaX = 0f
    private var prevDeltaY = 0f
    private var currentDeltaX = 0f
    private var currentDeltaY = 0f

    private var gestureActive = false

    private val scaleDetector = ScaleGestureHelper(ctx)

    private var startEvent: MotionEvent? = null
    private var lastEvent: MotionEvent? = null
    private var currentPressure = 0f
    private var startPressure = 0f
    private var ignoring = false

    private val midpoint = PointF()

    private fun setMidpoint(x1: Float, y1: Float, x2: Float, y2: Float, out: PointF) {
        out.x = (x1 + x2) / 2F
        out.y = (y1 + y2) / 2F
    }

    private fun setMidpoint(event: MotionEvent, out: PointF) {
        setMidpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1), out)
    }

    private fun computeAngle(): Float {
        val prevAngle = atan2(prevDeltaY.toDouble(), prevDeltaX.toDouble())
        val currentAngle = atan2(currentDeltaY.toDouble(), currentDeltaX.toDouble())
        var diff = currentAngle - prevAngle
        // Keeps the difference within -π..π so crossing the atan2 seam is not read as almost a
        // full turn, e.g. 170° to -170° gives +20°, not -340°.
        if (diff > PI) diff -= 2 * PI else if (diff < -PI) diff += 2 * PI
        return Math.toDegrees(diff).toFloat()
    }

    private fun handleRotation(action: Int, event: MotionEvent) {
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                updateVectors(event)
                // For example, a start pressure of 0.9 and a current one of 0.5 give a ratio of
                // about 0.56, so that move is skipped.
                if (currentPressure / startPressure > 0.67f) { // only while the pressure stays close to the start pressure
                    setMidpoint(event, midpoint)
                    val isChanged = listener.onRotate(midpoint.x, midpoint.y, computeAngle())
                    // Replacing the start with this event makes the next angle relative to here,
                    // so the listener receives incremental rotations.
                    if (isChanged) {
                        startEvent!!.recycle()
                        startEvent = MotionEvent.obtain(event)
                    }
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                reset()
            }

            // Lifting any finger ends the gesture; only a new pointer-down can start another one.
            MotionEvent.ACTION_POINTER_UP -> {
                updateVectors(event)
                reset()
            }
        }
    }

    private fun handleStart(action: Int, event: MotionEvent) {
        when (action) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                reset()

                startEvent = MotionEvent.obtain(event)
                updateVectors(event)

                // An edge start is deferred, not dropped: later moves keep checking until the
                // touch leaves the edge.
                ignoring = scaleDetector.isNearEdge(event)
                if (ignoring) return
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves count here only after a deferred start; without a preceding pointer-down
                // they are ignored.
                if (!ignoring) return
                ignoring = scaleDetector.isNearEdge(event)
                if (ignoring) return
            }

            else -> return
        }

        gestureActive = true
    }

    private fun reset() {
        startEvent?.recycle()
        startEvent = null

        lastEvent?.recycle()
        lastEvent = null

        gestureActive = false
        ignoring = false
    }

    private fun updateVectors(event: MotionEvent) {
        // Nothing updates until a start event exists; both events must hold at least two pointers
        // for getX(1) and getY(1).
        val start = startEvent ?: return

        lastEvent?.recycle()
        lastEvent = MotionEvent.obtain(event)

        currentPressure = event.getPressure(event.actionIndex)
        startPressure = start.getPressure(start.actionIndex)

        val startX0 = start.getX(0)
        val startY0 = start.getY(0)

        val startX1 = start.getX(1)
        val startY1 = start.getY(1)
        prevDeltaX = startX1 - startX0
        prevDeltaY = startY1 - startY0

        val currentX0 = event.getX(0)
        val currentY0 = event.getY(0)
        val currentX1 = event.getX(1)
        val currentY1 = event.getY(1)
        currentDeltaX = currentX1 - currentX0
        currentDeltaY = currentY1 - currentY0
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action and MotionEvent.ACTION_MASK
        if (!gestureActive) {
            handleStart(action, event)
        } else {
            handleRotation(action, event)
        }
        // Every event is reported as consumed, whether or not it advanced a gesture.
        return true
    }

    companion object
}
