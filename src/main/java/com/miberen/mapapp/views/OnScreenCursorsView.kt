/*
 * Draws four triangular arrows around the center of a square area and reports taps on them. A
 * touch down inside an arrow's hit box calls the listener at once and draws that arrow enlarged in
 * the active color; lifting the finger starts a short growing circle at that arrow's center. Sizes
 * come from onSizeChanged through updateSize, while the hit boxes are only set during drawing, so
 * touches before the first draw match nothing.
 */
package com.miberen.mapapp.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator

import androidx.core.content.ContextCompat

import app.geo.PolylineHelper

import geo2.FloatPoint

import res.ColorRes
import res.DimenRes

import kotlin.math.min

/**
 * A view for cursors to go up, down, left and right; a pressed cursor shows a short pulsating circle.
 */
class OnScreenCursorsView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    enum class Direction {
        Up, Right, Down, Left
    }

    interface DirectionListener {
        fun onDirectionPressed(direction: Direction)
    }

    /**
     * Called on touch down, not on release, once per press that lands in a hit box.
     */
    var listener: DirectionListener? = null

    private var centerX = 0f
    private var centerY = 0f
    private var cursorSize = 0f
    private var halfSize = 0f
    private var arrowSize = 0f
    private var arrowOffset = 0f

    private val strokeColor = ContextCompat.getColor(ctx, ColorRes.cursor_stroke)
    private val idleColor = ContextCompat.getColor(ctx, ColorRes.cursor_idle)
    private val activeColor = ContextCompat.getColor(ctx, ColorRes.cursor_active)

    /**
     * Rebuilt in updateSize as a triangle around the origin; each arrow draws it after translating
     * to its own center.
     */
    private val arrowPath = Path()

    private val debugPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(DimenRes.line_width_thin)
        color = Color.RED
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeWidth = ctx.resources.getDimension(DimenRes.line_width_outline)
        strokeMiter = ctx.resources.getDimension(DimenRes.line_width_outline)
        color = strokeColor
    }

    /**
     * Copies the stroke paint's settings and switches to fill; its color is reset before every
     * arrow because all four share it.
     */
    private val fillPaint = Paint(strokePaint).apply {
        style = Paint.Style.FILL
        color = idleColor
    }

    private val arrowGeometry = PolylineHelper()

    private val upRect = RectF()
    private val downRect = RectF()
    private val rightRect = RectF()
    private val leftRect = RectF()

    private var activeDirection: Direction? = null
    private var dragging = false

    private var pulseEndRadius = resources.getDimension(DimenRes.pulse_end_radius)
    private val pulseStartRadius = resources.getDimension(DimenRes.pulse_start_radius)
    private val interpolator = AccelerateInterpolator()
    private val animDuration = 250L
    private val scaleFactor = 1.1f

    private val pulsePaint = Paint().apply {
        color = ContextCompat.getColor(context, ColorRes.cursor_active)
        strokeWidth = context.resources.getDimension(DimenRes.line_width_thin)
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private var pulseRadius = 0f
    private var pulsing = false
    private var pulseX = 0f
    private var pulseY = 0f

    private fun drawCursors(canvas: Canvas, x: Float, y: Float) {
        canvas.save()
        // Each arrow is drawn in a saved frame moved to its center, so its rotate and scale leave
        // the other arrows untouched. Up uses the path unrotated; Right, Down and Left turn it by
        // 90, 180 and 270 degrees.
        canvas.translate(x, y - arrowOffset)
        fillPaint.color = idleColor
        if (activeDirection == Direction.Up) {
            // The pivot lies arrowOffset further out than the arrow center, so the active arrow
            // grows by scaleFactor and also moves 0.1 × arrowOffset inward, 6 px at size 200.
            canvas.scale(scaleFactor, scaleFactor, 0f, -arrowOffset)
            fillPaint.color = activeColor
        }
        canvas.drawPath(arrowPath, fillPaint)
        canvas.drawPath(arrowPath, strokePaint)
        canvas.restore()

        canvas.save()
        canvas.translate(x + arrowOffset, y)
        fillPaint.color = idleColor
        if (activeDirection == Direction.Right) {
            canvas.scale(scaleFactor, scaleFactor, arrowOffset, 0f)
            fillPaint.color = activeColor
        }
        canvas.rotate(90f)
        canvas.drawPath(arrowPath, fillPaint)
        canvas.drawPath(arrowPath, strokePaint)
        canvas.restore()

        canvas.save()
        canvas.translate(x, y + arrowOffset)
        fillPaint.color = idleColor
        if (activeDirection == Direction.Down) {
            canvas.scale(scaleFactor, scaleFactor, 0f, arrowOffset)
            fillPaint.color = activeColor
        }
        canvas.rotate(180f)
        canvas.drawPath(arrowPath, fillPaint)
        canvas.drawPath(arrowPath, strokePaint)
        canvas.restore()

        canvas.save()
        canvas.translate(x - arrowOffset, y)
        fillPaint.color = idleColor
        if (activeDirection == Direction.Left) {
            canvas.scale(scaleFactor, scaleFactor, -arrowOffset, 0f)
            fillPaint.color = activeColor
        }
        canvas.rotate(270f)
        canvas.drawPath(arrowPath, fillPaint)
        canvas.drawPath(arrowPath, strokePaint)
        canvas.restore()

        // Hit boxes are 2 × arrowSize squares centered on the arrows: at size 200 the center is
        // 100, the up box spans x 60–140, y 0–80, and the down box y 120–200.
        upRect.set(0f, 0f, arrowSize * 2, arrowSize * 2)
        upRect.offsetTo(x - arrowSize, y - halfSize)
        downRect.set(0f, 0f, arrowSize * 2, arrowSize * 2)
        downRect.offsetTo(x - arrowSize, y + halfSize - arrowSize * 2)
        rightRect.set(0f, 0f, arrowSize * 2, arrowSize * 2)
        rightRect.offsetTo(x + halfSize - arrowSize * 2, y - arrowSize)
        leftRect.set(0f, 0f, arrowSize * 2, arrowSize * 2)
        leftRect.offsetTo(x - halfSize, y - arrowSize)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        drawCursors(canvas, centerX, centerY)

        if (pulsing) {
            canvas.drawCircle(pulseX, pulseY, pulseRadius, pulsePaint)
        }
    }

    private fun updateSize(newSize: Float) {
        cursorSize = newSize
        halfSize = cursorSize / 2f
        // For size 200: halfSize 100, arrowSize 40, arrowOffset 60, so each arrow's center sits 60
        // from the view center and its vertices lie 40 from its own center.
        arrowSize = cursorSize * 0.2f
        arrowOffset = halfSize - arrowSize

        val point = PointF()
        arrowPath.reset()
        // The vertices sit at polar angles 180, 300 and 420, evenly spaced 120 degrees apart at
        // radius arrowSize.
        arrowGeometry.polarToPoint(180f, arrowSize, point)
        arrowPath.moveTo(point.x, point.y)
        arrowGeometry.polarToPoint(300f, arrowSize, point)
        arrowPath.lineTo(point.x, point.y)
        arrowGeometry.polarToPoint(420f, arrowSize, point)
        arrowPath.lineTo(point.x, point.y)
        arrowPath.close()
    }

    private fun hitTest(x: Float, y: Float): Direction? {
        // Boxes overlap near the diagonals; at size 200 up and left share x 60–80, y 60–80, where
        // this order makes Up win.
        return when {
            upRect.contains(x, y) -> Direction.Up
            downRect.contains(x, y) -> Direction.Down
            leftRect.contains(x, y) -> Direction.Left
            rightRect.contains(x, y) -> Direction.Right
            else -> null
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The cursor square uses the shorter side and sits at the top left, so in a non-square
        // view the extra space stays empty.
        val size = min(w, h).toFloat()
        centerX = size / 2f
        centerY = centerX
        updateSize(size)

        // Replaces the dimension resource value with a sixth of the size, about 33 at size 200; it
        // needs cursorSize from updateSize, so it must follow that call.
        pulseEndRadius = cursorSize / 6
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activeDirection = hitTest(event.x, event.y)
                if (activeDirection != null) {
                    listener?.onDirectionPressed(activeDirection!!)
                    dragging = true
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                // dragging is only set by a touch down that hit an arrow, so a release after a
                // miss starts no pulse. Moves are not hit-tested again, so the pulse appears at
                // the arrow first pressed.
                if (dragging) {
                    dragging = false
                    val dir = activeDirection
                    if (dir != null) {
                        val center = updateCursorPoint(dir)
                        startPulse(center)
                    }
                }
                // No invalidate here; after a hit, the pulse animator's frames redraw the arrow in
                // its idle state.
                activeDirection = null
            }
            MotionEvent.ACTION_CANCEL -> {
                activeDirection = null
            }
            else -> {
                // nop
            }
        }
        // Returning true for every event keeps the rest of the gesture, including ACTION_UP,
        // coming to this view.
        return true
    }

    private val cursorPoint = FloatPoint()

    /**
     * Returns the arrow's center in view coordinates in one shared FloatPoint, overwritten on each
     * call.
     */
    private fun updateCursorPoint(hitDir: Direction): FloatPoint {
        when (hitDir) {
            Direction.Up -> cursorPoint.setXY(centerX, centerY - arrowOffset)
            Direction.Down -> cursorPoint.setXY(centerX, centerY + arrowOffset)
            Direction.Left -> cursorPoint.setXY(centerX - arrowOffset, centerY)
            Direction.Right -> cursorPoint.setXY(centerX + arrowOffset, centerY)
        }
        return cursorPoint
    }

    private fun startPulse(center: FloatPoint) {
        pulsing = true
        activeDirection = null
        pulseX = center.x
        pulseY = center.y
        pulseRadius = pulseStartRadius
        // Animates from pulseStartRadius to pulseEndRadius in 250 ms, speeding up toward the end;
        // each update stores the radius and redraws.
        val anim = ValueAnimator.ofFloat(pulseRadius, pulseEndRadius)
        anim.interpolator = interpolator
        anim.duration = animDuration
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                // nop
            }

            override fun onAnimationEnd(animation: Animator) {
                // A final invalidate removes the last circle once the pulse has ended.
                pulsing = false
                invalidate()
            }

            override fun onAnimationCancel(animation: Animator) {
                // nop
            }

            override fun onAnimationStart(animation: Animator) {
                // nop
            }

        })
        anim.addUpdateListener { pulseRadius = it.animatedValue as Float
            invalidate()}
        anim.start()
    }
}
