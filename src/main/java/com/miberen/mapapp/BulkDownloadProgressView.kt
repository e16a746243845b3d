/*
 * Draws the progress of a tile download run as a grid of coloured cells, one per tile in the run's
 * bounding box. onStatsUpdate has to come first: it sets the zoom, origin and cell scale that
 * every later tile event is mapped through, and events for any other zoom are dropped. Tile events
 * paint their cell into an offscreen bitmap under the view's lock. onDraw copies that bitmap to
 * the screen and adds the zoom number and outlines around the tiles in activeTiles. onSizeChanged
 * creates the bitmap, so no cell is painted before the view has a size.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import geo2.LongPoint
import res.ColorRes
import res.DimenRes
import kotlin.math.max
import kotlin.math.min

@StabilityInferred(parameters = 0)
class BulkDownloadProgressView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), TrackEventSink {
    @ColorInt
    private val defaultColor = "#ffeeeeee".toColorInt()

    @ColorInt
    private val colorActive = ContextCompat.getColor(ctx, ColorRes.colorActive)

    @ColorInt
    private val colorFinished = ContextCompat.getColor(ctx, ColorRes.colorFinished)

    @ColorInt
    private val colorFailed = ContextCompat.getColor(ctx, ColorRes.colorFailed)

    /**
     * The same dimension also sets minRectSize, and drawTile draws cell borders only when a cell
     * is more than four times this width on its shorter side.
     */
    private val strokeWidth = ctx.resources.getDimension(DimenResIds.tileStrokeWidth)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = this@BulkDownloadProgressView.strokeWidth
        color = "#66ffffff".toColorInt()
    }

    private val outlinePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = "#99ffffff".toColorInt()
        strokeWidth = resources.getDimension(DimenRes.outlineWidth)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = "#99ffffff".toColorInt()
        typeface = Typeface.DEFAULT_BOLD
    }

    private val textStrokePaint = Paint(textPaint).apply {
        color = "#99000000".toColorInt()
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(DimenResIds.textStrokeWidth)
    }

    private val bitmapPaint = Paint().apply {
        isAntiAlias = true
    }

    private var originX = 0L
    private var originY = 0L
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var scaleX = 0f
    private var scaleY = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * -1 means no run has started yet. drawTile drops every event and onDraw shows no zoom text
     * until beginProgress sets a real zoom.
     */
    private var currentZoom = -1

    /**
     * Holds the tiles that onDraw outlines. onSegmentEnd adds to it and onSegmentStart and
     * onWaypointAdded remove from it, and each change is made under a lock on the set itself.
     */
    private val activeTiles = HashSet<LongPoint>()
    private val minRectSize = resources.getDimension(DimenResIds.tileStrokeWidth)
    private val tmpRect = RectF()

    private val textBounds = Rect()

    private var offscreenBitmap: Bitmap? = null
    private var offscreenCanvas: Canvas? = null

    private var finished = false

    /**
     * Maps the state codes passed by the event handlers: 1 from onSegmentEnd, 2 from
     * onWaypointAdded and 3 from onSegmentStart. Any other code gives the light default colour.
     */
    @ColorInt
    private fun colorForState(state: Int): Int {
        return when (state) {
            1 -> colorActive
            2 -> colorFinished
            3 -> colorFailed
            else -> defaultColor
        }
    }

    /**
     * Fits the tile box into the view with square cells and centres it along the axis with room to
     * spare. Example: a 400x300 view with x 10..13 and y 5..6 gives 4x2 tiles, scaleX 100 and
     * scaleY 150. The smaller scale wins, so both become 100 and offsetY is (300 - 200) / 2 = 50.
     * A box whose max is below its min still counts as one tile.
     */
    @Synchronized
    private fun beginProgress(zoom: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {
        val tilesX = max(0L, maxX - minX) + 1
        val tilesY = max(0L, maxY - minY) + 1
        currentZoom = zoom
        originX = minX
        originY = minY
        offsetX = 0f
        offsetY = 0f
        scaleX = (viewWidth.toDouble() / tilesX).toFloat()
        scaleY = (viewHeight.toDouble() / tilesY).toFloat()
        if (scaleX < scaleY) {
            scaleY = scaleX
            offsetY = (viewHeight - scaleX * tilesY) / 2f
        } else if (scaleY < scaleX) {
            scaleX = scaleY
            offsetX = (viewWidth - scaleY * tilesX) / 2f
        }

        val zoomText = zoom.toString()
        // Measured once per run so that onDraw can centre the zoom text vertically without
        // measuring on every frame.
        textPaint.getTextBounds(zoomText, 0, zoomText.length, textBounds)
        // Darkens the previous run's cells with a mostly opaque black layer instead of clearing
        // them.
        offscreenCanvas?.also { c ->
            c.drawARGB(204, 0, 0, 0)
        }
    }

    private fun drawTile(tileX: Long, tileY: Long, zoom: Int, state: Int, path: String?) {
        // Events from any zoom other than the current run are dropped. This check runs outside the
        // lock that beginProgress holds.
        if (zoom != currentZoom) return
        synchronized(this) {
            offscreenCanvas?.also { c ->
                val sx = tileToScreenX(tileX)
                val sy = tileToScreenY(tileY)
                // A finished tile with a file path draws the decoded tile image, scaled by
                // scaleX/256 so that a 256-pixel bitmap fills exactly one cell. If decoding
                // returns null, the cell is left as it was. Every other case fills the cell with
                // its state colour.
                if (path != null && state == 2) {
                    val bm = BitmapFactory.decodeFile(path)
                    if (bm != null) {
                        c.save()
                        c.translate(sx, sy)
                        c.scale(scaleX / 256, scaleY / 256)
                        c.drawBitmap(bm, 0f, 0f, bitmapPaint)
                        c.restore()
                        // The decoded bitmap is needed only for this one draw, so it is recycled
                        // at once.
                        bm.recycle()
                    }
                } else {
                    fillPaint.color = colorForState(state)
                    c.drawRect(sx, sy, sx + scaleX, sy + scaleY, fillPaint)
                    // With a 2 px stroke, borders appear only on cells larger than 8 px, so dense
                    // grids show plain fill.
                    if (min(scaleX, scaleY) > 4 * strokeWidth) {
                        c.drawRect(sx, sy, sx + scaleX, sy + scaleY, strokePaint)
                    }
                }
            }
        }
    }

    /**
     * Maps a tile column to the left edge of its cell. In the beginProgress example, tile x 12
     * lands at (12 - 10) * 100 + 0 = 200.
     */
    private fun tileToScreenX(tx: Long) = ((tx - originX) * scaleX + offsetX)

    /**
     * In the same example, tile y 6 lands at (6 - 5) * 100 + 50 = 150.
     */
    private fun tileToScreenY(ty: Long) = ((ty - originY) * scaleY + offsetY)

    /**
     * Paints the tile in state 3 and takes it out of the outlined set.
     */
    override fun onSegmentStart(tileX: Long, tileY: Long, zoom: Int) {
        drawTile(tileX, tileY, zoom, 3, null)
        synchronized(activeTiles) {
            activeTiles.remove(LongPoint(tileX, tileY))
        }
    }

    override fun onStatsUpdate(zoom: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {
        beginProgress(zoom, minX, minY, maxX, maxY)
    }

    /**
     * From this point onDraw fills the whole view with the finished colour and skips both the
     * bitmap and the outlines. Nothing in this class clears the flag.
     */
    fun markFinished() {
        finished = true
    }

    override fun onWaypointAdded(tileX: Long, tileY: Long, zoom: Int, path: String?) {
        drawTile(tileX, tileY, zoom, 2, path)
        synchronized(activeTiles) {
            activeTiles.remove(LongPoint(tileX, tileY))
        }
    }

    /**
     * Paints the tile in state 1 and adds it to activeTiles, so onDraw outlines it until a later
     * start or waypoint event for the same tile removes it.
     */
    override fun onSegmentEnd(tileX: Long, tileY: Long, zoom: Int) {
        drawTile(tileX, tileY, zoom, 1, null)
        synchronized(activeTiles) {
            activeTiles.add(LongPoint(tileX, tileY))
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        offscreenBitmap?.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        if (finished) {
            fillPaint.color = colorFinished
            canvas.drawRect(0f, 0f, viewWidth, viewHeight, fillPaint)
        } else {
            offscreenBitmap?.also { bm ->
                canvas.drawBitmap(bm, 0f, 0f, fillPaint)
            }
        }

        if (currentZoom != -1) {
            val text = currentZoom.toString()
            // textBounds is measured relative to the baseline, so subtracting its centre places
            // the middle of the text, not its baseline, at the view centre.
            val y = centerY - textBounds.centerY()
            canvas.drawText(text, centerX, y, textPaint)
            // The dark stroke is drawn over the light fill so the zoom stays readable on any cell
            // colour.
            canvas.drawText(text, centerX, y, textStrokePaint)
        }

        if (!finished && activeTiles.isNotEmpty()) {
            synchronized(activeTiles) {
                activeTiles.forEach { point ->
                    val x = tileToScreenX(point.x)
                    val y = tileToScreenY(point.y)
                    // Cells larger than minRectSize in both directions are outlined on their own
                    // bounds. Smaller cells get a rectangle built from the cell's centre point and
                    // minRectSize instead.
                    if (scaleX > minRectSize && scaleY > minRectSize) {
                        tmpRect.set(x, y, x + scaleX, y + scaleY)
                    } else {
                        val px = x + scaleX / 2f
                        val py = y + scaleY / 2f
                        tmpRect.set(px, py, px, py)
                        tmpRect.inset(minRectSize, minRectSize)
                    }
                    canvas.drawRect(tmpRect, outlinePaint)
                }
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2
        centerY = viewHeight / 2
        // The zoom text takes 95% of the shorter side.
        textPaint.textSize = min(w, h) * .95f
        // A new size throws away everything painted so far and starts again from opaque black. The
        // scale keeps its old value until the next stats update.
        offscreenBitmap?.recycle()
        offscreenBitmap = createBitmap(w, h)
        offscreenCanvas = Canvas(offscreenBitmap!!)
        offscreenCanvas!!.drawARGB(255, 0, 0, 0)
    }

    companion object {
        const val STABLE = 8
    }
}
