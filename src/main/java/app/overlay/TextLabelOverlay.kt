/*
 * Draws an optional text string at the top-right corner of the map view, right-aligned over a
 * translucent rounded background; setText stores the string and each onDraw reads it, drawing
 * nothing while it is null.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import dimens.TextSizeRes
import com.miberen.mapapp.TiledMapView
import res.DimenRes

abstract class TextLabelOverlay(ctx: Context) : MapOverlay2() {

    private val padding = ctx.resources.getDimension(DimenRes.labelPadding)

    private val appContext = ctx.applicationContext

    private val textPaint = Paint().apply {
        color = Color.parseColor("#ff333333")
        textSize = ctx.resources.getDimension(TextSizeRes.labelTextSize)
        isAntiAlias = true
        textAlign = Paint.Align.RIGHT
    }
    private val backgroundPaint = Paint().apply {
        color = Color.parseColor("#88888888")
        strokeWidth = 2f
        style = Paint.Style.FILL_AND_STROKE
    }
    private var text: String? = null

    override fun onDraw(
        canvas: Canvas,
        mapView: TiledMapView,
        drawTarget: DrawTarget,
        matrix: Matrix?
    ) {
        val text = this.text ?: return
        val view = mapView as View
        val endX = view.width
        val top = 0
        val w = textPaint.measureText(text).toInt()
        // The box runs from the label's left edge to the view's right edge, and from padding to
        // padding plus text size vertically; e.g. view width 1000, text width 200, padding 10
        // gives a left edge of 780.
        val r = RectF(
            (endX - w - 2 * padding), (top + padding),
            endX.toFloat(), (top + padding + textPaint.textSize)
        ).apply {
            // A negative inset grows the box by one pixel at the top and the bottom.
            inset(0f, -1f)
        }
        canvas.drawRoundRect(r, 4f, 4f, backgroundPaint)
        // With RIGHT alignment, x is where the text ends, one padding in from the view edge; y is
        // the baseline, placed on the box's lower edge.
        canvas.drawText(text, endX - padding, top + padding + textPaint.textSize, textPaint)
    }

    fun setText(text: String?) {
        this.text = text
    }
}
