/*
 * Shows a movable, resizable rectangle over the map, shades everything outside it, and converts
 * its corners to geographic bounds. The box is kept as left/top/right/bottom in view pixels. It is
 * set up on the first onDraw, either from presetBounds or as a centered box half the view's size,
 * and that same call stores the map view that getGeoBounds needs. onTouchEvent picks a drag mode
 * bitmask on ACTION_DOWN, changes the sides on ACTION_MOVE by the movement since the last touch,
 * and clears the mode on ACTION_UP. setPresetBounds takes effect only if it is called before the
 * first draw.
 */
package app.overlay

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.GeoPoint

class SelectionBoxOverlay(
    handleSize: Int,
    fillColor: Int,
    strokeColor: Int,
    strokeWidth: Float
) : MapOverlay2() {

    private val fillPaint = Paint().apply {
        color = fillColor
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        color = strokeColor
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth
        isAntiAlias = true
    }

    private var viewWidth: Float = 0f
    private var viewHeight: Float = 0f

    private var left: Float = 0f
    private var right: Float = 0f
    private var top: Float = 0f
    private var bottom: Float = 0f

    private var initialized: Boolean = false
    private var lastTouchX: Float = 0f
    private var lastTouchY: Float = 0f

    private val touchRect = RectF()
    /**
     * Example: with handleSize 40, each corner's touch area is a 40x40 square, handles are drawn
     * with radius 10, and a side can come no closer than 80 pixels to its opposite side.
     */
    private val touchPadding = handleSize.toFloat() / 2f
    private val handleRadius = touchPadding / 2f
    private val minSpan = handleSize.toFloat() * 2f

    private var mapView: TiledMapView? = null

    /**
     * Bitmask of the DRAG_MODE_ flags; a corner sets two side flags, while DRAG_MODE_MOVE is
     * always set alone.
     */
    private var dragMode: Int = 0

    private var presetBounds: RectF? = null

    override fun onDraw(
        c: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        if (!initialized) initBounds(mapView)

        // The four strips cover the outside of the box without overlapping: full-width strips
        // above and below, and side strips only between top and bottom.
        c.drawRect(0f, 0f, viewWidth, top, fillPaint)
        c.drawRect(0f, bottom, viewWidth, viewHeight, fillPaint)
        c.drawRect(0f, top, left, bottom, fillPaint)
        c.drawRect(right, top, viewWidth, bottom, fillPaint)

        // Reset on each draw because the handle drawing below leaves the paint in FILL style.
        strokePaint.style = Paint.Style.STROKE
        c.drawRect(left, top, right, bottom, strokePaint)

        strokePaint.style = Paint.Style.FILL
        val centerX = left + (right - left) * .5f
        val centerY = top + (bottom - top) * .5f

        // Eight filled handles: one at the middle of each side and one at each corner.
        c.drawCircle(left, centerY, handleRadius, strokePaint)
        c.drawCircle(right, centerY, handleRadius, strokePaint)

        c.drawCircle(centerX, top, handleRadius, strokePaint)
        c.drawCircle(centerX, bottom, handleRadius, strokePaint)

        c.drawCircle(left, top, handleRadius, strokePaint)
        c.drawCircle(right, top, handleRadius, strokePaint)
        c.drawCircle(left, bottom, handleRadius, strokePaint)
        c.drawCircle(right, bottom, handleRadius, strokePaint)
    }

    /**
     * Returns null until the first onDraw has stored the map view; each call converts the current
     * top-left and bottom-right screen corners into new GeoPoints.
     */
    fun getGeoBounds(): BoundingBox? {
        val mapView = mapView ?: return null

        val llLeftTop = GeoPoint()
        mapView.screenToLatLon(left, top, llLeftTop)
        val llRightBottom = GeoPoint()
        mapView.screenToLatLon(right, bottom, llRightBottom)

        return BoundingBox(llLeftTop, llRightBottom)
    }

    fun getBounds(): RectF {
        // Returns a new RectF, so changing it does not move the box.
        return RectF(left, top, right, bottom)
    }

    fun onTouchEvent(ev: MotionEvent, mapView: TiledMapView): Boolean {
        val x = ev.x
        val y = ev.y
        return when (ev.action) {
            // Corners are tested first, then edges, then the interior, so a touch near a corner
            // resizes two sides instead of one.
            MotionEvent.ACTION_DOWN -> {
                // Corners are tested as squares of side 2*touchPadding centered on each corner
                // point: top-left, then bottom-left, bottom-right and top-right.
                dragMode = DRAG_MODE_NONE
                touchRect.set(left, top, left, top)
                touchRect.inset(-touchPadding, -touchPadding)
                if (touchRect.contains(x, y)) {
                    dragMode = DRAG_MODE_LEFT
                    dragMode = dragMode or DRAG_MODE_TOP
                } else {
                    touchRect.set(left, bottom, left, bottom)
                    touchRect.inset(-touchPadding, -touchPadding)
                    if (touchRect.contains(x, y)) {
                        dragMode = DRAG_MODE_LEFT
                        dragMode = dragMode or DRAG_MODE_BOTTOM
                    } else {
                        touchRect.set(right, bottom, right, bottom)
                        touchRect.inset(-touchPadding, -touchPadding)
                        if (touchRect.contains(x, y)) {
                            dragMode = DRAG_MODE_RIGHT
                            dragMode = dragMode or DRAG_MODE_BOTTOM
                        } else {
                            touchRect.set(right, top, right, top)
                            touchRect.inset(-touchPadding, -touchPadding)
                            if (touchRect.contains(x, y)) {
                                dragMode = DRAG_MODE_RIGHT
                                dragMode = dragMode or DRAG_MODE_TOP
                            }
                        }
                    }
                }

                if (dragMode == DRAG_MODE_NONE) {
                    // The side band is widened by touchPadding horizontally but shrunk by
                    // touchPadding at each end, so it does not reach into the corner squares
                    // already tested.
                    touchRect.set(left, top, left, bottom)
                    touchRect.inset(-touchPadding, touchPadding)
                    if (touchRect.contains(x, y)) {
                        dragMode = dragMode or DRAG_MODE_LEFT
                    } else {
                        touchRect.set(right, top, right, bottom)
                        touchRect.inset(-touchPadding, touchPadding)
                        if (touchRect.contains(x, y)) {
                            dragMode = dragMode or DRAG_MODE_RIGHT
                        }
                    }
                }

                if (dragMode == DRAG_MODE_NONE) {
                    // Same band shape turned sideways: shortened at the left and right ends,
                    // widened above and below the line.
                    touchRect.set(left, top, right, top)
                    touchRect.inset(touchPadding, -touchPadding)
                    if (touchRect.contains(x, y)) {
                        dragMode = dragMode or DRAG_MODE_TOP
                    } else {
                        touchRect.set(left, bottom, right, bottom)
                        touchRect.inset(touchPadding, -touchPadding)
                        if (touchRect.contains(x, y)) {
                            dragMode = dragMode or DRAG_MODE_BOTTOM
                        }
                    }
                }

                if (dragMode == DRAG_MODE_NONE) {
                    // Only a touch strictly inside the box that missed every handle band moves the
                    // whole box.
                    touchRect.set(left, top, right, bottom)
                    if (touchRect.contains(x, y)) {
                        dragMode = DRAG_MODE_MOVE
                    }
                }

                // Returns false when the touch misses the box and its handles, so nothing is
                // recorded.
                if (dragMode > DRAG_MODE_NONE) {
                    setLastTouch(x, y)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                if (dragMode > DRAG_MODE_NONE) {
                    dragMode = DRAG_MODE_NONE
                    return true
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragMode > DRAG_MODE_NONE) {

                    // The delta is measured from the previous event, not from ACTION_DOWN.
                    val dx = x - lastTouchX
                    val dy = y - lastTouchY
                    var invalidated = false
                    if (dragMode == DRAG_MODE_MOVE) {
                        // The box moves only if all four sides stay inside the view. Otherwise
                        // this step is dropped entirely, and because the last touch is still
                        // updated below, the box does not catch up later.
                        if (bottom + dy <= viewHeight && top + dy >= 0 && left + dx >= 0 && right + dx <= viewWidth) {
                            bottom += dy
                            top += dy
                            left += dx
                            right += dx
                            invalidated = true
                        }
                    } else {
                        // Left and right are exclusive, as are top and bottom, matching the flags
                        // ACTION_DOWN can set; each side stays inside the view and more than
                        // minSpan from the opposite side.
                        if (dragMode and DRAG_MODE_LEFT > 0) {
                            if (left + dx >= 0 && left + dx < right - minSpan) {
                                left += dx
                                invalidated = true
                            }
                        } else if (dragMode and DRAG_MODE_RIGHT > 0) {
                            if (right + dx <= viewWidth && right + dx > left + minSpan) {
                                right += dx
                                invalidated = true
                            }
                        }

                        if (dragMode and DRAG_MODE_TOP > 0) {
                            if (top + dy >= 0 && top + dy < bottom - minSpan) {
                                top += dy
                                invalidated = true
                            }
                        } else if (dragMode and DRAG_MODE_BOTTOM > 0) {
                            if (bottom + dy <= viewHeight && bottom + dy > top + minSpan) {
                                bottom += dy
                                invalidated = true
                            }
                        }
                    }

                    // Updated even when no side moved, so rejected motion is discarded rather than
                    // accumulated.
                    setLastTouch(x, y)

                    // Redraws only when a side actually changed.
                    if (invalidated) {
                        mapView.invalidate()
                    }
                    return true
                }
                return false
            }
            else -> false
        }
    }

    /**
     * Top and left are taken as coordinates, while bottom and right are distances from the view's
     * bottom and right edges. For example, with viewHeight 1000, bottom 100 gives this.bottom =
     * 900. viewWidth and viewHeight stay 0 until the first draw, and that first draw overwrites
     * all four values.
     */
    fun setBounds(top: Float, bottom: Float, left: Float, right: Float) {
        this.top = top
        this.bottom = viewHeight - bottom
        this.left = left
        this.right = viewWidth - right
    }

    /**
     * Read only by initBounds, which runs once on the first draw.
     */
    fun setPresetBounds(presetBounds: RectF?) {
        this.presetBounds = presetBounds
    }

    private fun initBounds(mapView: TiledMapView) {
        this.mapView = mapView
        val view = mapView as View
        viewWidth = view.width.toFloat()
        viewHeight = view.height.toFloat()

        if (presetBounds == null) {
            // Example: an 800x1200 view gives left 200, right 600, top 300, bottom 900, a centered
            // box of half width and half height.
            val horOffset = viewWidth / 4
            val vertOffset = viewHeight / 4
            left = horOffset
            right = viewWidth - horOffset
            top = vertOffset
            bottom = viewHeight - vertOffset
        } else {
            // Preset values are used as view pixels without clamping or a minSpan check.
            left = presetBounds!!.left
            top = presetBounds!!.top
            right = presetBounds!!.right
            bottom = presetBounds!!.bottom
        }

        initialized = true
    }

    private fun setLastTouch(x: Float, y: Float) {
        lastTouchX = x
        lastTouchY = y
    }

    /**
     * Each flag is a distinct bit, so corners combine two side flags with or, and every nonzero
     * mode is positive, which the > DRAG_MODE_NONE checks rely on.
     */
    companion object {
        /**
         * Flag to indicate that no dragging is in progress.
         */
        const val DRAG_MODE_NONE = 0

        /**
         * Flag to indicate that the box as a whole is beeing moved.
         */
        const val DRAG_MODE_MOVE = 1

        /**
         * Flag to indicate that the left line is being dragged.
         */
        const val DRAG_MODE_LEFT = 1 shl 1

        /**
         * Flag to indicate that the top is beeing dragged.
         */
        const val DRAG_MODE_TOP = 1 shl 2

        /**
         * Flag to indicate that the right line is being dragged.
         */
        const val DRAG_MODE_RIGHT = 1 shl 3

        /**
         * Flag to indicate that the bottom line is beeing dragged.
         */
        const val DRAG_MODE_BOTTOM = 1 shl 4
    }
}
