/*
 * Draws a label's filled background and then the subclass's own content at a given point, with
 * alignment, rotation and an optional arrow. The public draw saves the canvas and moves the stored
 * bounds so their top-left lands on the point. It then shifts and rotates them by the horizontal
 * and vertical alignment, pushes them out by the arrow length, paints the background through
 * drawBackground, calls the abstract draw(c) and restores. bounds is read by every placement step,
 * and getBounds hands out that same RectF. When clipping is on, each translation also moves
 * clipRect along.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import res.DimenRes

/**
 * Implements a label with a filled background. Can have an arrow to point at an exact position.
 *
 * @param ctx Context
 * @param color Fill color.
 * @param halign Horizontal alignment.
 * @param valign Vertical alignment.
 * @param textSize Text (font) size.
 */
abstract class ChartLabel(
    ctx: Context,
    color: Int,
    halign: HorizontalAlign,
    valign: VerticalAlign,
    private var textSize: Float
) : Callout {

    /**
     * When enabled, clipRect is reset to bounds at the start of each draw and offset by every
     * translation made through translateClip; the rotation is not applied to it.
     */
    private var clipEnabled: Boolean = false
    private var clipRect: RectF? = null

    /**
     * Corner radius of the background.
     */
    private var cornerRadius: Float = 0f

    /**
     * Read once from resources; it caps the arrow size in the RectWithArrow style, and half of it
     * becomes the corner radius when RoundedRect is chosen.
     */
    private val defaultCornerRadius = ctx.resources.getDimension(DimenRes.labelCornerRadius)
    /**
     * The distance draw pushes the label away from its anchor in the aligned direction; it also
     * bounds the arrow tip size.
     */
    private var arrowLength: Float = 0f
    /**
     * Null means no outline; when set, each of the four handled background styles strokes the same
     * shape a second time with it.
     */
    private var outlinePaint: Paint? = null
    private var backgroundStyle: Callout.CalloutStyle = Callout.CalloutStyle.Rect

    // the fill paint
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        setColor(color)
        style = Paint.Style.FILL
    }

    /**
     * Both shift the label for CENTER alignments in draw and set edge extents around the bounds'
     * center in buildArrowPath; both stay 0 until their setters run.
     */
    private var arrowHeight = 0f
    private var arrowWidth = 0f

    private val strokePaintDelegate by lazy {
        Paint().apply {
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(DimenRes.labelStrokeWidth)
            style = Paint.Style.STROKE
            setColor(Color.GREEN)
        }
    }

    private val bounds = RectF()
    /**
     * Path, arc rect and matrix are created on first use and then reused by every draw, and they
     * are reset or set before each use.
     */
    private val pathDelegate by lazy { Path() }
    private val arcRectDelegate by lazy { RectF() }

    // the horizontal alignment
    private var hAlign: HorizontalAlign = halign

    // the vertical alignment
    private var vAlign: VerticalAlign = valign
    private val initialized: Boolean = true

    private val matrixDelegate by lazy { Matrix() }

    /**
     * Adjusts the text size of this label.
     *
     * @param size The size in pixels.
     */
    open fun setTextSize(size: Float) {
        // Assigning text to itself runs the subclass's text setter again with the new size already
        // stored; when text is null, only the size is stored.
        textSize = size
        text = text ?: return
    }

    /**
     * Sets the length of the arrow.
     *
     * @param length The length in pixels.
     */
    open fun setArrowLength(length: Float) {
        arrowLength = length
    }

    /**
     * Adjusts the vertical alignment of this label.
     *
     * @param align The alignment
     */
    open fun setVAlign(align: VerticalAlign) {
        this.vAlign = align
    }

    /**
     * Builds the closed RectWithArrow outline into the shared path by writing one horizontal edge,
     * rotating the whole path by -90 degrees about the bounds' center, and repeating this four
     * times, so addEdge always works on an edge that is horizontal at that moment. Each edge gets
     * the arrow only when its own alignment pair matches, and since the four pairs differ, at most
     * one edge carries it.
     */
    private fun buildArrowPath(canvas: Canvas, arrowSize: Float) {
        val hasRadius = getCornerRadius() > 0f

        val path = getPath()

        path.reset()
        val centerX: Float
        val centerY: Float

        centerX = bounds.centerX()
        centerY = bounds.centerY()
        val matrix = getMatrix()
        matrix.reset()
        matrix.postRotate(-90f, centerX, centerY)

        var top: Float
        var bottom: Float
        var left: Float
        top = bounds.top
        bottom = bounds.right
        left = bounds.left

        // With a positive radius the path starts one radius to the right of the top-left corner,
        // leaving room for a rounded corner there.
        if (!hasRadius) {
            path.moveTo(left, top)
        } else {
            path.moveTo(left + getCornerRadius(), top)
        }

        addEdge(
            path,
            left,
            bottom,
            top,
            getHAlign() == HorizontalAlign.CENTER && getVAlign() == VerticalAlign.BOTTOM,
            arrowSize,
            hasRadius,
            getCornerRadius()
        )

        // Rotating after each edge turns the path so the next edge can again be drawn
        // horizontally; the matrix set above is reused for all four turns.
        path.transform(getMatrix())

        top = centerX - arrowWidth
        bottom = centerX + arrowWidth
        left = centerY - arrowHeight
        addEdge(
            path,
            top,
            bottom,
            left,
            getVAlign() == VerticalAlign.CENTER && getHAlign() == HorizontalAlign.LEFT,
            arrowSize,
            hasRadius,
            getCornerRadius()
        )

        path.transform(getMatrix())

        top = centerX - arrowHeight
        bottom = centerX + arrowHeight
        left = bounds.top
        addEdge(
            path,
            top,
            bottom,
            left,
            getHAlign() == HorizontalAlign.CENTER && getVAlign() == VerticalAlign.TOP,
            arrowSize,
            hasRadius,
            getCornerRadius()
        )

        path.transform(getMatrix())

        top = centerX - arrowWidth
        bottom = centerX + arrowWidth
        left = centerY - arrowHeight
        addEdge(
            path,
            top,
            bottom,
            left,
            getVAlign() == VerticalAlign.CENTER && getHAlign() == HorizontalAlign.RIGHT,
            arrowSize,
            hasRadius,
            getCornerRadius()
        )

        path.transform(getMatrix())

        path.close()
    }

    /**
     * Every placement step in draw goes through here, so the canvas and, when enabled, clipRect
     * move by the same amount: dx 10, dy -5 shifts both 10 right and 5 up.
     */
    private fun translateClip(canvas: Canvas, dx: Float, dy: Float) {
        canvas.translate(dx, dy)
        if (clipEnabled) {
            clipRect?.offset(dx, dy)
        }
    }

    /**
     * Appends one horizontal edge at height y that ends at end. With an arrow, it inserts a
     * triangle centered on the midpoint of start and end whose tip lies arrowSize above y: start
     * 0, end 100 and arrowSize 10 give (40,y), (50,y-10), (60,y). With a radius, it stops radius
     * short of end and adds a 90-degree arc from 270 degrees in the square from end-2r to end,
     * curving down to y+r. Otherwise it runs straight to end.
     */
    private fun addEdge(
        p: Path,
        start: Float,
        end: Float,
        y: Float,
        hasArrow: Boolean,
        arrowSize: Float,
        hasRadius: Boolean,
        radius: Float
    ) {
        if (!hasRadius && !hasArrow) {
            p.lineTo(end, y)
            return
        }

        if (hasArrow) {
            val m = (end - start) / 2f + start
            p.lineTo(m - arrowSize, y)
            p.lineTo(m, y - arrowSize)
            p.lineTo(m + arrowSize, y)
        }

        if (hasRadius) {
            p.lineTo(end - radius, y)
            getArcRect().set(end - 2 * radius, y, end, y + 2 * radius)
            p.arcTo(getArcRect(), 270f, 90f, false)
            return
        }

        p.lineTo(end, y)
    }


    /**
     * Picks the shape by getBackgroundStyle, fills it with fillPaint and then, if an outline paint
     * is set, strokes the same shape.
     */
    private fun drawBackground(canvas: Canvas) {
        when (getBackgroundStyle()) {
            Callout.CalloutStyle.Rect -> {
                canvas.drawRect(bounds, fillPaint)
                outlinePaint?.let { canvas.drawRect(bounds, it) }
            }
            Callout.CalloutStyle.RoundedRect -> {
                canvas.drawRoundRect(bounds, getCornerRadius(), getCornerRadius(), fillPaint)
                outlinePaint?.let { canvas.drawRoundRect(bounds, getCornerRadius(), getCornerRadius(), it) }
            }
            Callout.CalloutStyle.Circle -> {
                // The radius is half the larger side, so a 40 by 20 box gives r = 20, centered on
                // the box and reaching its left and right edges.
                val r = Math.max(bounds.height(), bounds.width()) / 2f
                val cx = bounds.centerX()
                val cy = bounds.centerY()
                canvas.drawCircle(cx, cy, r, fillPaint)
                outlinePaint?.let { canvas.drawCircle(cx, cy, r, it) }
            }
            Callout.CalloutStyle.RectWithArrow -> {
                // The arrow is limited by defaultCornerRadius and, for vertically centered labels,
                // by half the box height: arrowLength 20, default 12 and height 16 give
                // min(20,12)=12, then min(12,8)=8.
                var aSize = Math.min(getArrowLength(), defaultCornerRadius)
                if (getVAlign() == VerticalAlign.CENTER) {
                    aSize = Math.min(aSize, bounds.height() / 2f)
                }
                buildArrowPath(canvas, aSize)
                canvas.drawPath(getPath(), fillPaint)
                outlinePaint?.let { canvas.drawPath(getPath(), it) }
            }
            else -> {}
        }
    }

    private fun getPath(): Path {
        return pathDelegate
    }

    private fun getArcRect(): RectF {
        return arcRectDelegate
    }

    private fun getMatrix(): Matrix {
        return matrixDelegate
    }

    fun getBounds(): RectF {
        return bounds
    }

    open fun getBackgroundStyle(): Callout.CalloutStyle {
        return backgroundStyle
    }

    open fun getHAlign(): HorizontalAlign {
        return hAlign
    }

    open fun getCornerRadius(): Float {
        return cornerRadius
    }

    open fun getTextSize(): Float {
        return textSize
    }

    open fun getArrowLength(): Float {
        return arrowLength
    }

    open fun getVAlign(): VerticalAlign {
        return vAlign
    }

    /**
     * If the concrete implementation has nothing to show, nothing is drawn.
     */
    abstract fun hasText(): Boolean

    abstract fun draw(c: Canvas)

    abstract var text: String?

    /**
     * Draws this label @ position.
     *
     * @param x The x position.
     * @param y The y position.
     * @param rotation The rotation.
     */
    override fun draw(canvas: Canvas, x: Float, y: Float, rotation: Float) {

        // Nothing is drawn, not even the background, when the subclass reports no text.
        if (!hasText()) {
            return
        }

        canvas.save()

        if (clipEnabled) {
            clipRect?.set(bounds)
        }

        // Moves the bounds' top-left corner onto (x, y); the alignment shifts below are relative
        // to that point.
        translateClip(canvas, x - bounds.left, y - bounds.top)

        val rotX: Float
        val rotY: Float

        // TOP moves the label up by its full height so it sits above the point, and CENTER moves
        // it up by arrowWidth; in each case rotY is chosen so that it maps onto y.
        when (getVAlign()) {
            VerticalAlign.BOTTOM -> {
                rotY = bounds.top
            }
            VerticalAlign.TOP -> {
                translateClip(canvas, 0f, -bounds.height())
                rotY = bounds.bottom
            }
            VerticalAlign.CENTER -> {
                translateClip(canvas, 0f, -arrowWidth)
                rotY = bounds.top + arrowWidth
            }
        }

        // LEFT moves the box left by its width and CENTER by arrowHeight; rotX is chosen so that
        // it maps onto x.
        when (getHAlign()) {
            HorizontalAlign.RIGHT -> {
                rotX = bounds.left
            }
            HorizontalAlign.LEFT -> {
                translateClip(canvas, -bounds.width(), 0f)
                rotX = bounds.right
            }
            HorizontalAlign.CENTER -> {
                translateClip(canvas, -arrowHeight, 0f)
                rotX = bounds.left + arrowHeight
            }
        }
        // Rotating about the point that lies on the anchor keeps the anchor fixed while the label
        // turns around it.
        canvas.rotate(rotation, rotX, rotY)

        // These shifts come after the rotation, so they run along the rotated axes and move the
        // label away from the anchor by the arrow length; CENTER gets no shift on that axis.
        when (getVAlign()) {
            VerticalAlign.BOTTOM -> translateClip(canvas, 0f, getArrowLength())
            VerticalAlign.TOP -> translateClip(canvas, 0f, -getArrowLength())
            else -> {}
        }
        when (getHAlign()) {
            HorizontalAlign.RIGHT -> translateClip(canvas, getArrowLength(), 0f)
            HorizontalAlign.LEFT -> translateClip(canvas, -getArrowLength(), 0f)
            else -> {}
        }

        // The background comes first so that the subclass content drawn next sits on top of it.
        drawBackground(canvas)

        draw(canvas)

        canvas.restore()
    }

    /**
     * Set horizontal and vertical alignment of this label.
     *
     * @param hAlign The horizontal alignment.
     * @param vAlign The vertical alignment.
     */
    fun setAlignment(hAlign: HorizontalAlign, vAlign: VerticalAlign) {
        setHAlign(hAlign)
        setVAlign(vAlign)
    }

    /**
     * Sets the paint used for outlining this instance.
     */
    fun setOutlinePaint(paint: Paint?) {
        // The passed Paint itself is switched to STROKE, so the caller's object changes too; null
        // clears the outline.
        paint?.style = Paint.Style.STROKE
        outlinePaint = paint
    }

    /**
     * @param bgStyle The style of this labels background.
     */
    open fun setBackgroundStyle(bgStyle: Callout.CalloutStyle) {
        // Choosing RoundedRect overwrites any corner radius with half the default; other styles
        // keep the current radius, which also rounds the arrow path.
        if (bgStyle == Callout.CalloutStyle.RoundedRect) {
            setCornerRadius(defaultCornerRadius / 2f)
        }
        backgroundStyle = bgStyle
    }

    fun setArrowWidth(width: Float) {
        this.arrowWidth = width
    }

    fun setArrowHeight(height: Float) {
        this.arrowHeight = height
    }

    /**
     * Adjusts the horizontal alignment of this label.
     */
    open fun setHAlign(align: HorizontalAlign) {
        hAlign = align
    }

    open fun setCornerRadius(radius: Float) {
        cornerRadius = radius
    }

    /**
     * Enables tracking of the clip rect of this label while it is drawn.
     *
     * @param enabled Flag indicating if the clip rect of the label should be tracked.
     */
    fun setClipEnabled(enabled: Boolean) {
        // Enabling allocates a fresh RectF each time and disabling drops it, so clipRect is
        // non-null exactly while tracking is on.
        clipRect = if (enabled) RectF() else null
        this.clipEnabled = enabled
    }
}
