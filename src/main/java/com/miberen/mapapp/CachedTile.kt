/*
 * Keeps one reusable tile bitmap and a Canvas created once on it. setTile moves the tile to a new
 * grid position and clears it; draw then rebuilds the content from the provider's base tile, adds
 * the overlay layer's tile at its opacity and each overlay on top, and paints the result through
 * matrix. Two flags drive this: loaded stops the content from being rebuilt, and prepared allows
 * painting, so a tile stays blank until some content exists. release recycles the bitmap, and the
 * tile draws nothing from then on.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.overlay.MapOverlay2

/**
 * One drawn tile of the [TileOverlayRenderer]: a tile-sized bitmap holding the base layer tile, the tile of the
 * overlay layer and the overlays rendered onto it, drawn to the map with its own matrix.
 */
class CachedTile(
    private val renderer: TileOverlayRenderer,
    private val paint: Paint,
    private val provider: MapTileProvider,
    private val layer: TiledMapLayer,
    private val overlayLayer: TiledMapLayer?,
    highQuality: Boolean,
    private val overlays: List<MapOverlay2>
) {
    var tileX: Long = 0
        private set
    var tileY: Long = 0
        private set
    /**
     * Points at tile 0,0 at zoom 0 until setTile is called.
     */
    var tileInfo: MapTile = MapTile(layer, 0, 0, 0)
        private set

    /** Where the tile is drawn on the map. */
    val matrix = Matrix()

    /** The quadrant (0..3) this tile fills in its parent, set while zooming out. */
    var quadrant = 0
        private set

    private val tileSize = layer.tileSize

    /** The tile's content; drawn into through [canvas]. */
    var bitmap: Bitmap? = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        private set

    /**
     * Bound once to the bitmap created above; setTile reuses both the bitmap and this canvas.
     */
    val canvas = Canvas(bitmap!!)

    /**
     * Set from outside through setInUse; release clears it.
     */
    private var inUse = false
    private var prepared = false
    private var loaded = false

    private val tilePaint = Paint().apply {
        isFilterBitmap = highQuality
        isAntiAlias = highQuality
    }

    /** Draws the overlay layer's tile with the layer's opacity (0..100). */
    private val overlayPaint = Paint(tilePaint)

    /** The overlay layer's opacity the bitmap holds: a changed opacity (the legend's slider) draws the tile again. */
    private var drawnOpacity = 0f

    /** True once the tile of the base layer has been drawn into the bitmap. */
    val isReady: Boolean
        get() = loaded

    val isInUse: Boolean
        get() = inUse

    fun setInUse(inUse: Boolean) {
        this.inUse = inUse
    }

    /** Marks the bitmap as holding something to show, e.g. a scaled copy of a neighbour zoom level. */
    fun setPrepared(prepared: Boolean) {
        this.prepared = prepared
    }

    fun setQuadrant(quadrant: Int) {
        this.quadrant = quadrant
    }

    /** Points this tile at another grid position; its content is cleared and loaded anew. */
    fun setTile(tileX: Long, tileY: Long, zoom: Int) {
        this.tileX = tileX
        this.tileY = tileY
        tileInfo = MapTile(layer, tileX, tileY, zoom)
        // Clearing the bitmap and resetting both flags keeps the old content from being painted
        // until draw loads the new tile.
        bitmap?.eraseColor(Color.TRANSPARENT)
        prepared = false
        loaded = false
    }

    fun addOverlay(overlay: MapOverlay2) {
        // drawn again with the new overlay on the next draw
        loaded = false
    }

    fun removeOverlay(overlay: MapOverlay2) {
        // The content is rebuilt from the constructor's overlays list on the next draw.
        loaded = false
    }

    /**
     * Loads the tile content if it is not there yet (the provider answers from memory or starts loading) and
     * draws the bitmap with the tile's matrix.
     */
    fun draw(ctx: Context, c: Canvas, p: Paint) {
        // A released tile draws nothing.
        val bmp = bitmap ?: return
        // The content is rebuilt when it is not loaded yet, or when the overlay layer's opacity
        // differs from the one drawn, such as 60 after a bitmap drawn at 100.
        if (!loaded || (overlayLayer != null && overlayLayer.opacity != drawnOpacity)) {
            val base = provider.getTile(ctx, tileInfo)
            val baseBitmap = base?.bitmap
            // Only a base tile with status Ok and a live bitmap is used. Otherwise the old content
            // is painted if prepared, and loading is tried again on the next draw.
            if (base != null && base.status == BitmapTile.TileStatus.Ok && baseBitmap != null && !baseBitmap.isRecycled) {
                // Cleared again because the content is rebuilt from scratch, for example after an
                // opacity change.
                bmp.eraseColor(Color.TRANSPARENT)
                // Scales the source bitmap to the full tile size, whatever its own size.
                canvas.drawBitmap(baseBitmap, null, android.graphics.Rect(0, 0, tileSize, tileSize), tilePaint)
                // while the overlay layer's tile is still loading (at a zoom the layer has), the tile is drawn again once it has come
                var overlayPending = false
                if (overlayLayer != null) {
                    drawnOpacity = overlayLayer.opacity
                    val overlayTile = provider.getTile(ctx, MapTile(overlayLayer, tileX, tileY, tileInfo.zoom))
                    // The overlay tile counts as pending only at a zoom the overlay layer covers;
                    // outside that range the tile is final without it.
                    overlayPending = overlayTile == null && tileInfo.zoom in overlayLayer.minZoomLevel..overlayLayer.maxZoomLevel
                    val overlayBitmap = overlayTile?.bitmap
                    if (overlayBitmap != null && !overlayBitmap.isRecycled) {
                        // Maps opacity 0..100 to alpha 0..255, so 60 gives 153.
                        overlayPaint.alpha = (drawnOpacity * 255 / 100).toInt()
                        canvas.drawBitmap(overlayBitmap, null, android.graphics.Rect(0, 0, tileSize, tileSize), overlayPaint)
                    }
                }
                for (overlay in overlays) {
                    overlay.drawOnto(canvas)
                }
                // Stays unloaded while the overlay tile is pending, so the next draw rebuilds it;
                // prepared lets the base tile show in the meantime.
                loaded = !overlayPending
                prepared = true
            }
        }
        if (prepared) {
            // Painted even while not loaded, as soon as any content exists.
            c.drawBitmap(bmp, matrix, p)
        }
    }

    /** Frees the bitmap; the tile can't be drawn afterwards. */
    fun release() {
        // The flags are reset too, so draw returns early afterwards and no earlier state survives.
        bitmap?.recycle()
        bitmap = null
        prepared = false
        loaded = false
        inUse = false
    }
}
