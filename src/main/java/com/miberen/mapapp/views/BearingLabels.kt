package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import com.miberen.mapapp.StringHelper
import app.geo.Measurement
import libres.StringIds
import libres.StyleableIds
import res.DimenRes
import res.StringRes

/**
 * Draws a measurement as a right aligned value text and a centered label text.
 */

class BearingLabels(ctx: Context) {

    private val context: Context = ctx

    /**
     * Property initializers run top to bottom, so textSize and secondaryColor are read here before
     * their own initializers have run and hold 0 at this point; loadAttributes later sets the real
     * values.
     */
    private val mainPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        textSize = 0f
        typeface = Typeface.DEFAULT_BOLD
        color = 0
    }

    private val secondaryPaint: Paint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
        // The value text size comes from a dimension resource and is never changed by
        // loadAttributes, unlike the label text size.
        textSize = ctx.resources.getDimension(DimenRes.labelTextSize)
        typeface = Typeface.SANS_SERIF
        color = 0
    }

    private val textOffset = ctx.resources.getDimension(DimenRes.textOffset)

    /** the color used for painting the centered label text. */
    private var mainColor: Int = Color.WHITE

    /** the color used for painting the value text. */
    private var secondaryColor: Int = Color.WHITE

    private var textSize: Float = ctx.resources.getDimension(DimenRes.textSizeDimen)

    private fun drawValueAt(canvas: Canvas, unitValue: Measurement, x: Int, y: Int) {
        val s = unitValue.format(context)
        // With right alignment the value text ends textOffset to the left of x and sits textOffset
        // above y.
        canvas.drawText(s, x - textOffset, y - textOffset, secondaryPaint)
    }

    private fun drawCenteredText(canvas: Canvas, unitValue: Measurement, x: Int, y: Int, paint: Paint = mainPaint) {
        unitValue.value?.let {
            // The label is centered at half of x, not at x, and is skipped entirely when the
            // measurement has no value text.
            canvas.drawText(it, x / 2f, y - textOffset, paint)
        }
    }

    /**
     * Draw a bearing label at the specified position.
     *
     * @param canvas the [Canvas] context.
     * @param unitValue the measurement to draw.
     * @param x the x position.
     * @param y the y position.
     * @param paint the [Paint] to use for painting the main label text.
     */
    fun draw(
        canvas: Canvas,
        unitValue: Measurement,
        x: Int,
        y: Int,
        paint: Paint = mainPaint
    ) {
        // The value is drawn first, so the label paints over it where the two overlap.
        drawValueAt(canvas, unitValue, x, y)
        drawCenteredText(canvas, unitValue, x, y, paint)
    }

    /**
     * Load the drawing attributes from the attributes in the layout XML.
     *
     * @param attrs the [AttributeSet] containing the attributes.
     */
    fun loadAttributes(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, StyleableIds.BearingLabels)
        with(ta) {
            // Each getColor keeps the current color as the fallback when the attribute is absent.
            mainColor = getColor(StyleableIds.BearingLabels_mainColor, mainColor)
            secondaryColor = getColor(StyleableIds.BearingLabels_secondaryColor, secondaryColor)
        }
        ta.recycle()

        val taText = context.obtainStyledAttributes(attrs, StyleableIds.TextStyle)
        with(taText) {
            textSize = getFloat(StyleableIds.TextStyle_textSize, textSize)
            // The TextStyle override is read after BearingLabels_secondaryColor, so it wins when
            // both are set.
            secondaryColor = getColor(StyleableIds.TextStyle_secondaryColorOverride, secondaryColor)
        }
        taText.recycle()

        // The paints hold their own copies of these values, so they are pushed here once all
        // attributes are read.
        secondaryPaint.color = secondaryColor
        mainPaint.color = mainColor
        mainPaint.textSize = textSize
    }

    companion object {
        private val colorRed = Color.parseColor("#aaff0000")
        private val colorOrange = Color.parseColor("#aacc3300")
        private val colorOlive = Color.parseColor("#aa996600")
        private val colorGreen = Color.parseColor("#aa00cc00")

        /**
         * Try to return the correct label for the given index.
         */
        fun getLabelText(ctx: Context, index: Int): String {
            // Indexes 0 to 3 get their own label, and any other index, negative ones included,
            // gets the default label.
            return when (index) {
                0 -> StringHelper.getStringOrError(ctx, StringIds.bearingLabel0)
                1 -> StringHelper.getStringOrError(ctx, StringIds.bearingLabel1)
                2 -> StringHelper.getStringOrError(ctx, StringIds.bearingLabel2)
                3 -> StringHelper.getStringOrError(ctx, StringIds.bearingLabel3)
                else -> StringHelper.getStringOrError(ctx, StringRes.bearingLabelDefault)
            }
        }

        fun getColorForIndex(index: Int): Int {
            return when (index) {
                // Index 0 and any index outside 1 to 3 fall back to red.
                1 -> colorOrange
                2 -> colorOlive
                3 -> colorGreen
                else -> colorRed
            }
        }

        fun getColorForIndexOrDefault(index: Int, defaultColor: Int): Int {
            // Unlike getColorForIndex, index 3 here returns the caller's default instead of green.
            return when (index) {
                1 -> colorOrange
                2 -> colorOlive
                else -> defaultColor
            }
        }
    }
}
