package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorResIds
import com.miberen.mapapp.DimenResIds
import res.DimenRes

/**
 * View for implementing a tutorial with [TutorialHint]s.
 *
 * @param ctx The context to get appropriate values from like e.g. resources.
 * @param attrs The attributes of the view.
 */
class TutorialView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {

    abstract class TutorialStyle(
        val overlayColor: Int,
        val bubbleColor: Int,
        val textColor: Int,
        val textSize: Float
    )

    class DefaultTutorialStyle(ctx: Context) : TutorialStyle(
        ContextCompat.getColor(ctx, ColorResIds.tutorialOverlay),
        ContextCompat.getColor(ctx, ColorResIds.tutorialBubble),
        ContextCompat.getColor(ctx, ColorResIds.tutorialText),
        ctx.resources.getDimension(DimenResIds.tutorialTextSize)
    )


    class TutorialHint private constructor(
        val text: String,
        val hasTarget: Boolean,
        val position: Int,
        val targetRect: RectF?
    ) : Parcelable {
        /**
         * hasTarget is derived from whether targetRect is given, so the two cannot disagree for
         * hints built through this constructor.
         */
        constructor(
            msg: String,
            targetRect: RectF? = null,
            position: Int = 0,
        ) : this(msg, targetRect != null, position, targetRect)

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing either side
         * alone misreads every later field.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readInt() > 0,
            parcel.readInt(),
            parcel.readParcelable(TutorialHint::class.java.classLoader)
        )

        /**
         * Called for pre-show initializations/configurations.
         */
        fun onActivate() {
        }

        /**
         * Called for clean-up.
         */
        fun onDeactivate() {
        }

        /**
         * Called after the hint was shown.
         */
        fun onPostShow() {
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(text)
            // The target flag travels as an int because a parcel has no boolean write here; any
            // positive value reads back as true.
            parcel.writeInt(if (hasTarget) 1 else 0)
            parcel.writeInt(position)
            // A null targetRect is written as a null parcelable and reads back as null, so a hint
            // without a target survives the round trip.
            parcel.writeParcelable(targetRect, 0)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<TutorialHint> {
                override fun createFromParcel(parcel: Parcel): TutorialHint {
                    return TutorialHint(parcel)
                }

                override fun newArray(size: Int): Array<TutorialHint?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Interface to implement for tutorial callbacks.
     */
    fun interface TutorialCallback {
        fun onFinished()
    }

    /**
     * Defines the offset of the view to the screen.
     * Needed to adjust the target to locations to the location on the screen.
     */
    private val screenOffset = IntArray(2)
    /**
     * Text size and color stay unset until start() copies them from the style; drawing before that
     * uses the paint defaults.
     */
    private val textPaint: TextPaint = TextPaint().apply {
        isAntiAlias = true
    }
    private val bubblePaint: Paint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenRes.strokeWidth)
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val overlayPaint = Paint().apply {
        style = Paint.Style.FILL
    }
    private val arrowPath = Path()
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Stays null until start() is called; onDraw then draws nothing, and onTouchEvent falls
     * through to the default handling because ready is false.
     */
    private var hints: ArrayList<TutorialHint>? = null
    private var currentIndex: Int = 0
    private var currentHint: TutorialHint? = null
    private var callback: TutorialCallback? = null
    private var style: TutorialStyle? = null
    private var ready: Boolean = false
    private val textPadding: Int
    private val bubblePadding: Float
    private val spacing: Float
    private val maxTextWidth: Int
    private val cornerRadius: Float


    init {
        ctx.resources.run {
            textPadding = getDimensionPixelSize(DimenResIds.tutorialTextPadding)
            bubblePadding = getDimension(DimenResIds.tutorialBubblePadding)
            spacing = getDimension(DimenResIds.tutorialSpacing)
            maxTextWidth = getDimensionPixelSize(DimenResIds.tutorialMaxTextWidth)
            cornerRadius = getDimension(DimenResIds.tutorialCornerRadius)
        }
    }

    /**
     * Start the tutorial.
     */
    fun start(hints: ArrayList<TutorialHint>, config: TutorialStyle, callback: TutorialCallback) {
        this.hints = hints
        this.style = config
        this.callback = callback
        textPaint.apply {
            textSize = config.textSize
            color = config.textColor
        }
        bubblePaint.apply {
            color = config.bubbleColor
        }
        overlayPaint.apply {
            color = config.overlayColor
        }

        // Set last so touches are handled only once hints, style and callback are all assigned.
        ready = true
        invalidate()
    }

    /**
     * Returns the width of the hint's text.
     * Defaults to 66% of the view's width and a maximum of maxTextWidth.
     *
     * @return The text width in pixel.
     */
    private fun getTextWidth(): Int {
        // With a width of 1080 px this gives 712 px, which maxTextWidth then caps.
        var width = (viewWidth * 0.66f).toInt()
        if (width > maxTextWidth) {
            width = maxTextWidth
        }

        return width
    }

    override fun onDraw(canvas: Canvas) {
        // Assumes the list holds at least one hint; an empty list makes get(0) throw on the first
        // draw.
        val hint = hints?.get(currentIndex)
        hint?.let {
            // A hint with a target gets an overlay with a hole around it; without one the whole
            // view is tinted.
            hint.targetRect?.also {
                drawOverlay(canvas, it)
            } ?: style?.let {
                canvas.drawColor(it.overlayColor)
            }
            drawHint(canvas, hint)
        }
    }

    /**
     * Draw the hint to the given canvas.
     * Will only draw the hint's text box if no target rect is attached.
     *
     * @param canvas The canvas to draw on.
     * @param hint The hint to draw.
     * @see [drawHintLeft]
     * @see [drawHintBelow]
     */
    private fun drawHint(canvas: Canvas, hint: TutorialHint) {
        hint.targetRect?.run {
            // positions 2 and 3 place the text box below or above the target
            when (hint.position) {
                2, 3 -> {
                    drawHintBelow(canvas, hint)
                }
                else -> {
                    drawHintLeft(canvas, hint)
                }
            }
        } ?: run {
            val textWidth = getTextWidth()
            // Subtracting half the width centers the box horizontally; for a 712 px box in a 1080
            // px view x is 184.
            val x = centerX - (textWidth shr 1)
            val y = viewHeight * 0.33f

            drawTextBox(canvas, hint.text, x, y, textWidth)
        }
    }

    /**
     * Draws a text box including the given text.
     *
     * @param canvas The canvas to draw on.
     * @param text The text to draw inside the text box.
     * @param x [Float] that specifies the top left x coordinate of the text box.
     * @param y [Float] that specifies the top left y coordinate of the text box.
     * @param textWidth The width of the text box.
     */
    private fun drawTextBox(canvas: Canvas, text: String, x: Float, y: Float, textWidth: Int) {
        canvas.save()
        val textLayout =
            StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)
        val textBox = RectF(x, y, (x + textLayout.width), (y + textLayout.height))
        // A negative inset grows the rectangle by bubblePadding on every side, so the bubble
        // surrounds the laid-out text.
        textBox.inset(-bubblePadding, -bubblePadding)
        canvas.drawRoundRect(textBox, cornerRadius, cornerRadius, bubblePaint)
        // The layout draws at the origin, so the canvas is moved to the box corner first and
        // restored afterwards.
        canvas.translate(x, y)
        textLayout.draw(canvas)
        canvas.restore()
    }

    /**
     * Draw the hint to the given canvas with the hint's text box left of the target rect.
     *
     * @param canvas The canvas to draw on.
     * @param hint The hint to draw.
     * @see [drawHint]
     * @see [drawHintBelow]
     */
    private fun drawHintLeft(canvas: Canvas, hint: TutorialHint) {
        val textWidth = getTextWidth()
        // Positions other than 1 keep the box at the view origin, and no arrow path is built for
        // them.
        var targetX = 0f
        var targetY = 0f

        canvas.save()
        val textLayout =
            StaticLayout(hint.text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)
        val textBox = RectF(0f, 0f, textLayout.width.toFloat(), textLayout.height.toFloat())
        textBox.inset(-bubblePadding, -bubblePadding)

        // position 1: text box left of the target
        if (hint.position == 1) {
            // Target rects are in screen coordinates, so they are shifted by the view's screen
            // offset before drawing.
            targetX = toLocalX(hint.targetRect!!.left - textBox.width()) - spacing
            targetY =
                toLocalY(hint.targetRect!!.centerY() - (textBox.height() / 2)) + bubblePadding
        }
        canvas.translate(targetX, targetY)
        canvas.drawRoundRect(textBox, cornerRadius, cornerRadius, bubblePaint)
        textLayout.draw(canvas)
        canvas.restore()
        if (hint.hasTarget) {
            arrowPath.reset()
            if (hint.position == 1) {
                // The arrow tip points right, from the box's right edge toward the target's
                // vertical center.
                val arrowX = targetX + textBox.width() - bubblePadding
                val arrowY = toLocalY(hint.targetRect!!.centerY())

                arrowPath.apply {
                    moveTo(arrowX + bubblePadding, arrowY)
                    lineTo(arrowX, arrowY - bubblePadding)
                    lineTo(arrowX, arrowY + bubblePadding)
                }
            }
            arrowPath.close()
            canvas.drawPath(arrowPath, bubblePaint)
        }
    }

    /**
     * Draw the hint to the given canvas with the target rect below/above the hint's text box.
     *
     * @param canvas The canvas to draw on.
     * @param hint The hint to draw.
     * @see [drawHint]
     * @see [drawHintLeft]
     */
    private fun drawHintBelow(canvas: Canvas, hint: TutorialHint) {
        val textWidth = getTextWidth()
        var targetX: Float
        var targetY: Float
        var disableArrow = false

        canvas.save()
        val textLayout =
            StaticLayout(hint.text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 1f, false)
        val textBox = RectF(0f, 0f, textLayout.width.toFloat(), textLayout.height.toFloat())
        textBox.inset(-bubblePadding, -bubblePadding)

        targetX = hint.targetRect!!.centerX() - (textLayout.width / 2f)

        var arrowOrientation = Gravity.BOTTOM

        // Shifts the box inward when centering on the target would push it past the left or right
        // view edge.
        if (targetX - bubblePadding <= 0f) {
            targetX = spacing + bubblePadding
        } else if (targetX + textLayout.width + (2 * bubblePadding) >= viewWidth - bubblePadding) {
            targetX = viewWidth - spacing - bubblePadding - textLayout.width
        }

        targetY = hint.targetRect!!.bottom + spacing

        // When the box would not fit below the target, it is moved above it and the arrow flips to
        // point down at the target.
        if (targetY + textLayout.height + (2 * bubblePadding) >= viewHeight - bubblePadding) {
            targetY = hint.targetRect!!.top - textLayout.height - bubblePadding - spacing

            // With no room above either, the box is pinned near the top and the arrow is dropped
            // because it would point the wrong way.
            if (targetY <= bubblePadding) {
                targetY = spacing
                disableArrow = true
            }

            arrowOrientation = Gravity.TOP
        }

        if (arrowOrientation == Gravity.BOTTOM) {
            targetY += spacing
        }

        // targetX and targetY are still screen coordinates at this point and are made local only
        // here.
        canvas.translate(toLocalX(targetX), toLocalY(targetY))
        canvas.drawRoundRect(textBox, cornerRadius, cornerRadius, bubblePaint)
        textLayout.draw(canvas)
        canvas.restore()
        if (hint.hasTarget && !disableArrow) {
            arrowPath.reset()
            when (arrowOrientation) {
                Gravity.TOP -> {
                    arrowPath.apply {
                        val arrowX = toLocalX(hint.targetRect!!.centerX())
                        moveTo(arrowX, toLocalY(hint.targetRect!!.top))
                        val y = toLocalY(targetY + textLayout.height + bubblePadding)
                        lineTo(arrowX - bubblePadding, y)
                        lineTo(arrowX + bubblePadding, y)
                    }
                }
                Gravity.BOTTOM -> {
                    val arrowX = toLocalX(hint.targetRect!!.centerX())
                    // The arrow sits above the box, its tip pointing up toward the target.
                    val arrowY = toLocalY(targetY) - bubblePadding

                    arrowPath.apply {
                        moveTo(arrowX, arrowY - bubblePadding)
                        lineTo(arrowX - bubblePadding, arrowY)
                        lineTo(arrowX + bubblePadding, arrowY)
                    }
                }
            }
            arrowPath.close()
            canvas.drawPath(arrowPath, bubblePaint)
        }
    }

    /**
     * Draws the overlay around the [TutorialHint]'s target, leaving the target uncovered.
     *
     * @param canvas the canvas to draw on.
     * @param rect The rect of target.
     */
    private fun drawOverlay(canvas: Canvas, rect: RectF) {
        // The uncovered hole is the target grown by textPadding on each side, converted to view
        // coordinates.
        val boundLeft = toLocalX(rect.left - textPadding)
        val boundTop = toLocalY(rect.top - textPadding)
        val boundRight = boundLeft + rect.width() + (2 * textPadding)
        val boundBottom = boundTop + rect.height() + (2 * textPadding)

        canvas.apply {
            // Four bands (above, below, left, right) cover everything except the hole, so the
            // target stays undimmed.
            drawRect(0f, 0f, viewWidth, boundTop, overlayPaint)
            drawRect(0f, boundBottom, viewWidth, viewHeight, overlayPaint)
            drawRect(0f, boundTop, boundLeft, boundBottom, overlayPaint)
            drawRect(boundRight, boundTop, viewWidth, boundBottom, overlayPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The screen offset is captured here, so target rects are converted correctly only if the
        // view has not moved since its last size change.
        getLocationOnScreen(screenOffset)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
    }

    override fun onTouchEvent(evt: MotionEvent): Boolean {
        if (!ready) return super.onTouchEvent(evt)
        // All non-up events are consumed so that touches never reach views under the tutorial;
        // advancing happens once per tap.
        if (evt.action != MotionEvent.ACTION_UP) return true

        val maxIdx = hints!!.size - 1
        // Taps on the last hint end the tutorial instead of advancing; the callback may fire again
        // on every further tap.
        if (currentIndex < maxIdx) {
            // currentHint is still null on the first tap because start() never sets it, so the
            // first hint is never deactivated.
            currentHint?.onDeactivate()
            currentIndex++
            val nextHint = if (currentIndex < hints!!.size) hints!![currentIndex] else null
            nextHint?.run {
                onActivate()
            }
            // The redraw is only posted, so onPostShow runs before the new hint is actually on
            // screen.
            postInvalidate()
            nextHint?.onPostShow()
            currentHint = nextHint
        } else {
            callback!!.onFinished()
        }
        return true
    }

    /**
     * Converts an x-coordinate to the corresponding local (i.e. view's) x-coordinate.
     *
     * @param x
     * @return The converted x-coordinate.
     */
    private fun toLocalX(x: Float): Float = (x - screenOffset[0])

    /**
     * Converts an y-coordinate to the corresponding local (i.e. view's) y-coordinate.
     *
     * @param y
     * @return The converted y-coordinate.
     */
    private fun toLocalY(y: Float): Float = (y - screenOffset[1])
}
