/*
 * Draws a list of keyed values as one full-height bar split into adjacent colored sections, each
 * as wide as its share of the total. setDataset records the list and its sum, and colors come from
 * a map that entry styles fill by key and that random colors fill for other keys.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import res.ColorRes

/**
 * a view showing a distribution of types as a row of bars
 */
class TypeDistributionPathView(ctx: Context, attributeSet: AttributeSet) : View(ctx, attributeSet) {

    private var width = 0f
    private var height = 0f
    private var total = 0f

    private var dataset: List<DistributionEntry>? = null
    private var entryStyles: List<EntryStyle>? = null
    private val colorMap = HashMap<String, Int>()

    private val paint = Paint().apply {
        this.isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        color = ContextCompat.getColor(context, ColorRes.distribution_default)
    }

    abstract class DistributionEntry {
        abstract fun getValue(): Float
        abstract fun getKey(): String

    }

    class EntryStyle(val tag: String, val color: Int)

    private fun colorFor(entry: DistributionEntry): Int {
        /**
         * Keys without a style get a random opaque RGB, which is kept for later draws.
         */
        return colorMap.getOrPut(entry.getKey()) {
            (Math.random() * 0xffffff).toInt() or 0xff000000.toInt()
        }
    }

    private fun scaleToWidth(d: Float): Float {
        // With total 4 and width 400, a cumulative value of 1 maps to x 100. An all-zero dataset
        // leaves total at 0, making the quotient NaN.
        return (d / total) * width
    }

    fun setDataset(dataset: List<DistributionEntry>, styles: List<EntryStyle>?) {
        total = 0f
        dataset.forEach {
            total += it.getValue()
        }
        this.dataset = dataset
        // Passing null styles keeps the colors already in the map.
        if (styles != null) setEntryStyles(styles)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val dataset = dataset ?: return

        val rectF = RectF()
        var rectLeft = 0f
        var cummulativeValue = 0f
        dataset.forEach {
            cummulativeValue += it.getValue()

            paint.color = colorFor(it)

            rectF.top = 0f
            rectF.left = rectLeft

            // Each right edge comes from the running sum, so sections stay flush: values 1 and 3
            // on width 400 give spans 0–100 and 100–400.
            rectLeft = scaleToWidth(cummulativeValue)

            rectF.right = rectLeft
            rectF.bottom = height

            canvas.drawRect(rectF, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        width = w.toFloat()
        height = h.toFloat()
    }

    fun setEntryStyles(entryStyles: List<EntryStyle>) {
        this.entryStyles = entryStyles
        // Style tags are matched to entry keys; these entries replace any random color a key
        // already got, and keys absent from the list keep theirs.
        entryStyles.forEach { colorMap[it.tag] = it.color }
    }
}
