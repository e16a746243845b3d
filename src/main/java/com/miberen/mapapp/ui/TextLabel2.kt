/*
 * Draws a possibly multi-line string as a chart label by laying it out in a StaticLayout and
 * drawing that layout onto a canvas. Every way of changing the text or its size (constructor, text
 * property, setText, setTextSize) goes through updateLayout, which rebuilds the layout and resizes
 * the label bounds from ChartLabel. The layout width is the widest line plus padding, capped at
 * maxWidth, so longer text wraps. hasText needs both a built layout and non-blank text.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import kotlin.math.min
import res.DimenRes

class TextLabel2(ctx: Context, text: String?, textSize: Float, color: Int, rotation: Int, textAlignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
                 hAlign: HorizontalAlign = HorizontalAlign.CENTER, vAlign: VerticalAlign = VerticalAlign.TOP, private val basePadding: Float = ctx.resources.getDimension(DimenRes.labelSpacing),
                 private var maxWidth: Int = 0) : ChartLabel(ctx, rotation, hAlign, vAlign, basePadding) {

    private var layout: StaticLayout? = null
    private val alignment = textAlignment
    private val bounds = Rect()
    private val paint: TextPaint = TextPaint().apply {
        this.color = color
        this.textSize = textSize
        isAntiAlias = true
    }
    private val lineSpacing: Float = ctx.resources.getDimension(DimenRes.labelSpacing)
    private val padding = ctx.resources.getDimension(DimenRes.labelPadding)
    override var text: String? = null
        set(text) {
            // Writing the property lays the text out, as setText does.
            if (text != null) {
                updateLayout(text)
            }
            field = text
        }

    /**
     * Runs after the property initializers above, so paint, lineSpacing, padding and alignment are
     * ready before updateLayout reads them.
     */
    init {
        if (maxWidth == 0) {
            val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
            // With a 1080x2340 display and basePadding 8: 1080 * 0.71 = 766.8, truncated to 766,
            // minus 16 gives 750.
            maxWidth = (min(metrics.widthPixels, metrics.heightPixels) * MAX_WIDTH_PERCENTAGE).toInt() - basePadding.toInt() * 2
        }

        if (text != null) {
            updateLayout(text)
        }

        this.text = text
    }

    /**
     * Measure (x-axis) the max width in the given [str] which can consist of multiple lines.
     */
    private fun measureMaxLineWidth(str: String): Int {
        // Empty lines are dropped, so "ab\n\ncd" measures only "ab" and "cd"; an empty string
        // gives 0.
        return str.splitToSequence("\n").toList().filter { it.isNotEmpty() }.maxOfOrNull {
            paint.getTextBounds(it, 0, it.length, bounds)
            bounds.width()
        } ?: 0
    }

    /**
     * Set the text to use.
     *
     * @param text
     */
    @JvmName("setLabelText") fun setText(text: String?) {
        if (text != null) {
            updateLayout(text)
        }
        this.text = text
    }

    /**
     * Set the text size.
     *
     * @param size
     */
    override fun setTextSize(size: Float) {
        paint.textSize = size
        text?.let {
            updateLayout(it)
        }
    }


    /**
     * Draws at the canvas origin, so the caller must translate first; draws nothing before the
     * first layout.
     */
    override fun draw(c: Canvas) {
        layout?.draw(c)
    }

    override fun hasText(): Boolean {
        return layout != null && !text.isNullOrBlank()
    }

    @JvmName("getLabelText") fun getText(): String? {
        return text
    }

    fun updateLayout(t: String) {
        val maxWidthMod = min(maxWidth, measureMaxLineWidth(t) + padding.toInt())

        val newLayout: StaticLayout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newLayout = StaticLayout.Builder.obtain(t, 0, t.length, paint, maxWidthMod)
                .setAlignment(alignment)
                .setLineSpacing(lineSpacing, 1.0f)
                .setIncludePad(false)
                .build()
        } else {
            @Suppress("DEPRECATION")
            newLayout = StaticLayout(t, 0, t.length, paint, maxWidthMod, alignment, 1.0f, lineSpacing, false)
        }

        val r = getBounds()
        r.set(0f, 0f, newLayout.width.toFloat(), newLayout.height.toFloat())
        // A negative inset grows each side: a 212x60 layout with basePadding 8 becomes (-8, -8,
        // 220, 68), 228 wide and 76 high.
        r.inset(-basePadding, -basePadding)

        // With that 228x76 rect, arrow height is 114 and arrow width 38.
        setArrowHeight(r.width() / 2)
        setArrowWidth(r.height() / 2)
        layout = newLayout
    }

    companion object {
        const val MAX_WIDTH_PERCENTAGE = 0.71
    }
}
