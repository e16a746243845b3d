package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.overlay.MapOverlay2
import com.miberen.mapapp.DimenResIds
import res.DimenRes
import kotlin.math.min

/**
 * A view showing an arbitrary style.
 */
class StylePreviewView(ctx: Context, attr: AttributeSet?) : View(ctx, attr) {

    //For the preview line.
    private val previewLinePaint: Paint = Paint().apply {
        isAntiAlias = true
        strokeJoin = Paint.Join.ROUND
        style = Paint.Style.STROKE
    }

    /**
     * Stored in the paint, so a change takes effect on the next draw.
     */
    internal var previewLineColor: Int
        get() = previewLinePaint.color
        set(c) {
            previewLinePaint.color = c
        }

    internal var previewLineWidth: Float
        get() = previewLinePaint.strokeWidth
        set(lw) {
            previewLinePaint.strokeWidth = lw
        }

    private val previewPath = Path()

    /**
     * Used as the inset that keeps the line's ends away from the view edges.
     */
    private val lineWidth = resources.getDimension(DimenRes.previewLineInset)

    internal var overlay: MapOverlay2? = null

    private val cellSize = resources.getDimensionPixelSize(DimenResIds.checkerboardCellSize)

    private var viewWidth = 0
    private var viewHeight = 0

    private fun drawBackground(canvas: Canvas) {
        drawCheckerboard(canvas, viewWidth, viewHeight, cellSize)
    }

    /**
     * Draws a zigzag from the bottom-left corner to the top-right corner, inset by lineWidth. The
     * middle segment runs through the center. For a 200x100 view, inner is 25, so it goes from
     * (75,25) to (125,75).
     */
    private fun drawPreviewLine(canvas: Canvas, width: Int, height: Int) {
        previewPath.reset()

        val mX = width.toFloat() / 2f
        val mY = height.toFloat() / 2f
        val inner = min(width, height) / 4f

        previewPath.apply {
            moveTo(lineWidth, height - lineWidth)
            lineTo(mX - inner, mY - inner)
            lineTo(mX + inner, mY + inner)
            lineTo(width - lineWidth, lineWidth)
        }

        canvas.drawPath(previewPath, previewLinePaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawBackground(canvas)
        // A set overlay replaces the default preview line. The line is drawn only when overlay is
        // null.
        overlay?.drawOnto(canvas) ?: drawPreviewLine(canvas, viewWidth, viewHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The size is cached here because onDraw uses these fields. Before the first layout they
        // are 0, and nothing but the light fill is drawn.
        viewWidth = w
        viewHeight = h
    }

    companion object {
        private val LIGHT_COLOR = Color.parseColor("#ffdddddd")
        private val DARK_COLOR = Color.parseColor("#ff222222")

        /**
         * One shared paint whose color is changed on every call. Calls must stay on one thread,
         * such as the UI thread.
         */
        private val FILL_PAINT = Paint().apply {
            style = Paint.Style.FILL
        }

        /**
         * The default light color for the checkerboard.
         */
        fun getLightColor() = LIGHT_COLOR

        /**
         * The default dark color for the checkerboard.
         */
        fun getDarkColor() = DARK_COLOR

        /**
         * Draws a checker board pattern to the given [Canvas].
         * The checked fields have a size of [cellSize].
         * The needed number of fields to fill the space are automatically calculated using [drawWidth] and [drawHeight].
         * @param c the [Canvas] to draw on.
         * @param drawWidth the width of the area to draw on.
         * @param drawHeight the height of the area to draw on.
         * @param cellSize the size of a single cell.
         */
        fun drawCheckerboard(
            c: Canvas,
            drawWidth: Int,
            drawHeight: Int,
            cellSize: Int,
            lightColor: Int = getLightColor(),
            darkColor: Int = getDarkColor()
        ) {
            // The whole area is filled light first, so only the dark cells need drawing.
            FILL_PAINT.color = lightColor
            c.drawRect(0f, 0f, drawWidth.toFloat(), drawHeight.toFloat(), FILL_PAINT)

            //One additional cell in each direction covers the remainder cut off by the integer division.
            val cellsInWidth = (drawWidth.toFloat() / cellSize.toFloat()).toInt() + 1
            val cellsInHeight = (drawHeight.toFloat() / cellSize.toFloat()).toInt() + 1

            FILL_PAINT.color = darkColor
            for (y in 0 until cellsInHeight) {
                // Each row starts with the opposite color of the row above, which gives the
                // checker pattern.
                var isDark = y % 2 == 0
                for (x in 0 until cellsInWidth) {
                    if (isDark) {
                        c.drawRect(
                            cellSize * x.toFloat(),
                            cellSize * y.toFloat(),
                            cellSize * x.toFloat() + cellSize.toFloat(),
                            cellSize * y.toFloat() + cellSize.toFloat(),
                            FILL_PAINT
                        )
                    }
                    isDark = !isDark
                }
            }
        }
    }
}
