package app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import res.DimenRes

/**
 * Overlay to display an image and label on the top right of the display.
 * Overlays like this one here can also have a maxZoom property which will make them
 * drawn up until a given maxZoom level. Above, they will be invisible.
 *
 * @param ctx the context
 * @param bounds bounding box
 * @param bitmap image to overlay
 */
class LabelImageOverlay(ctx: Context, bounds: BoundingBox? = null, bitmap: Bitmap? = null) : MapOverlay2() {

    private val borderPaint: Paint
    private var bounds: BoundingBox? = null
    private var rotation: Float = 0.0f
    private var bitmap: Bitmap? = null

    // Optional Overlay label support
    // >>>>>>>>>>
    // The label which will be shown on the top right of the screen
    private var label: String? = null

    private var subtitle: String? = null

    private var labelPaint: TextPaint? = null
    private var subtitlePaint: TextPaint? = null
    private var subtitleLayout: StaticLayout? = null
    // <<<<<<<<<<<<

    private var topLeft: GeoPoint = GeoPoint()
    private var bottomRight: GeoPoint = GeoPoint()

    private val screenPoint = FloatPoint()
    private val screenRect = RectF()

    /**
     * If not -1 this overlay won't be drawn above the given maxZoom value.
     */
    private var maxZoom = -1

    private val padding: Float
    private val labelOffset: Float

    init {
        this.borderPaint = Paint().apply {
            // 204 of 255 is about 80% opacity, applied to the bitmap drawn with this paint.
            alpha = 204
            style = Paint.Style.STROKE
        }

        // Content is set only when both bounds and bitmap are given; either one alone is ignored.
        if (bounds != null) {
            if (bitmap != null) {
                setContent(bitmap, bounds)
            }
        }

        ctx.resources.apply {
            padding = getDimension(DimenRes.labelPadding)
            labelOffset = getDimension(DimenRes.labelOffset)
        }
    }

    /**
     * Clean up stuff.
     */
    override fun onRelease() {
        val b = this.bitmap
        if (b != null && !b.isRecycled) {
            b.recycle()
            this.bitmap = null
        }
    }

    override fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // With maxZoom set, the overlay disappears at any zoom level above it; -1 disables the
        // limit.
        if (maxZoom != -1 && mapView.zoomLevel > maxZoom) {
            return
        }
        val bm = bitmap
        // A recycled bitmap cannot be drawn, so the label and image are skipped together.
        if (bm != null && !bm.isRecycled) {

            if (label != null) {
                val w = (mapView as View).width

                // Text is drawn at the right edge minus padding; the label paint's alignment
                // decides how it sits against that x.
                val x = w - padding
                val y = labelOffset + labelPaint!!.textSize

                canvas.drawText(label!!, x, y, labelPaint!!)

                if (subtitle != null) {
                    // The subtitle layout is built once at the current view width and reused
                    // afterwards.
                    if (subtitleLayout == null) {
                        subtitleLayout = StaticLayout(subtitle, subtitlePaint, w, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, true)
                    }
                    // The subtitle block is moved left by its own width so its right side lines up
                    // with the label.
                    val subLX = w - subtitleLayout!!.width - padding
                    val subLY = y + labelPaint!!.textSize
                    canvas.save()
                    canvas.translate(subLX, subLY)
                    subtitleLayout!!.draw(canvas)
                    canvas.restore()
                }
            }

            // The image is stretched to the screen rectangle between its projected top-left and
            // bottom-right corners.
            mapView.toScreenPoint(topLeft, screenPoint)
            screenRect.left = screenPoint.x
            screenRect.top = screenPoint.y

            mapView.toScreenPoint(bottomRight, screenPoint)
            screenRect.right = screenPoint.x
            screenRect.bottom = screenPoint.y

            if (rotation != 0f) {
                canvas.save()
                // Rotation pivots on the image centre so the picture turns in place.
                canvas.rotate(rotation, screenRect.centerX(), screenRect.centerY())
                canvas.drawBitmap(bitmap!!, null, screenRect, borderPaint)
                canvas.restore()
            } else {
                canvas.drawBitmap(bitmap!!, null, screenRect, borderPaint)
            }
        }
    }

    /**
     * Restore the instance's state of the overlay if saved and set it up again to what the
     * overlay was before the activity was destroyed / created.
     *
     * @param ctx      the context
     * @param savedInstanceState The saved instance state.
     * @param key      The key for the current map.
     */
    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        super.restoreState(ctx, savedInstanceState, key)

        val bbKey = keyFor(key, "bbox")
        // Without saved bounds there is no image to restore, so other keys are not read.
        if (!savedInstanceState.containsKey(bbKey)) {
            return
        }

        val bb = savedInstanceState.getParcelable<BoundingBox>(bbKey)
        val bmp = savedInstanceState.getParcelable<Bitmap>(keyFor(key, "bmp"))
        // Both parts are needed; a partial saved state leaves the overlay empty.
        if (bb != null && bmp != null) {
            setContent(bmp, bb)
        }
    }

    /**
     * Store the properties of the overlay (if present) so they can be set up again when map
     * activity is created again after beeing destroyed (i.e. when screen was rotated i.e.).
     * @param outState The bundle to which the files should be stored.
     * @param key      The key for the current map-view.
     */
    override fun saveState(outState: Bundle, key: String) {
        super.saveState(outState, key)
        val bb = this.bounds ?: return
        val bm = this.bitmap ?: return

        if (bm.isRecycled) {
            return
        }

        // A copy of the bounds is stored so later edits to this overlay do not alter the saved
        // state.
        outState.putParcelable(keyFor(key, "bbox"), BoundingBox(bb))
        outState.putParcelable(keyFor(key, "bmp"), bm.copy(bm.config, false))
        // After saving, the bitmap is recycled and dropped, so this overlay draws nothing until
        // content is set or restored; the bundle holds a copy.
        onRelease()
    }


    /**
     * Set the image contents.
     *
     * @param bmp the image
     * @param bbox The bounding box of the image
     */
    @Synchronized
    fun setContent(bmp: Bitmap, bbox: BoundingBox) {
        // The previous bitmap is recycled first; a caller passing the same bitmap again would get
        // a recycled one.
        onRelease()

        this.bounds = bbox
        this.bitmap = bmp
        // The corner points are reused as output objects to avoid allocating on each content
        // change.
        topLeft = bbox.fillNorthWest(topLeft)
        bottomRight = bbox.fillSouthEast(bottomRight)
    }

    companion object
}
