/*
 * Keeps a pool of rendered map tiles and, on each frame, decides which tiles to draw and in what
 * order. Each frame must call updateView first, then requestTile once per visible tile, then draw.
 * updateView frees every tile and resets the per-frame state. requestTile reuses a cached tile
 * with the same coordinates where one exists. After a one-level zoom it can instead build the tile
 * from the previous level's tiles, and otherwise it queues a transform. draw turns queued
 * transforms and zoom sources into tiles, sorts them nearest-to-centre first and paints them.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import app.geo.CachingSupplier
import app.overlay.MapOverlay2
import java.util.Collections
import kotlin.math.abs

/**
 * Handles caching and drawing on top of the raw map-tiles and manages all cached tiles.
 *
 */
class TileOverlayRenderer(
    private val mapTileProvider: MapTileProvider,
    reserved: Int,
    private val zoomCacheEnabled: Boolean,
    private val highQuality: Boolean = false
) {

    /**
     * Must be set through setMapLayer before any tile is created, because obtainTile passes it
     * with a non-null assertion.
     */
    private var mapLayer: TiledMapLayer? = null
    private var overlayLayer: TiledMapLayer? = null

    /**
     * Passed to every new CachedTile; addOverlay and removeOverlay also apply each change to the
     * tiles that already exist.
     */
    private val overlays: ArrayList<MapOverlay2> by lazy {
        ArrayList<MapOverlay2>()
    }

    /**
     * Holds the information for drawing a tile on the canvas.
     */
    class TileTransform {
        var tileX: Long = 0
            private set
        var tileY: Long = 0
            private set
        var zoom = 0
            private set
        val matrix = Matrix()

        /**
         * Used with index syntax, as tt[x, y, z] = m; Matrix.set copies m's values, so later
         * changes to the caller's matrix do not affect this transform.
         */
        operator fun set(tx: Long, ty: Long, z: Int, m: Matrix) {
            this.tileX = tx
            this.tileY = ty
            this.zoom = z
            this.matrix.set(m)
        }

        override fun toString(): String {
            return "tx: $tileX ty: $tileY z: $zoom"
        }
    }

    /**
     * Holds every tile created since the last clearTiles; a tile whose in-use flag is false may be
     * recycled by obtainTile.
     */
    private val renderTiles = ArrayList<CachedTile>()
    /**
     * Tiles to paint this frame; updateView empties it, and requestTile and draw fill it.
     */
    private val drawQueue = ArrayList<CachedTile>()
    /**
     * Requests that were served neither by an existing tile nor by the zoom cache; draw turns each
     * one into a tile.
     */
    private val pendingTransforms = ArrayList<TileTransform>()
    /**
     * Transforms are handed out by next() and reclaimed all at once by reset() in updateView, so a
     * transform is only valid until the next frame.
     */
    private val transformPool = CachingSupplier(object : CachingSupplier.Factory {
        override fun create(): TileTransform {
            return TileTransform()
        }
    })

    /**
     * Starts each frame at renderTiles.size and drops by one for each tile claimed by requestTile
     * or recycled by obtainTile.
     */
    private var reusableCount = 0
    private var paused = false
    private var tileSize = 256
    private val paint: Paint = Paint()
    private var centerX: Long = 0
    private var centerY: Long = 0

    private var zoomDelta = 0
    /**
     * Written only at the end of draw, so updateView measures the zoom change against the zoom of
     * the last drawn frame.
     */
    private var lastZoom = 0
    private var zoomingIn = false
    private var zoomingOut = false
    /**
     * Stays true from updateView until the next draw, so the zoom cache is only consulted for the
     * requests made in between.
     */
    private var singleZoomStep = false
    private val transformTiles = HashMap<TileTransform, ArrayList<CachedTile>>() // zoom-in transform -> source tiles
    private val tileTransforms = HashMap<CachedTile, ArrayList<TileTransform>>() // source tile -> zoom-in transforms
    private val zoomOutTiles = HashMap<TileTransform, ArrayList<CachedTile>>() // zoom-out target -> source tiles

    private val distanceComparator = DistanceComparator()
    private val tileGrid = TileGrid() // reusable
    private val scratchKey = TileGrid.Tile()            // reusable for parent tile
    private val childKeys = arrayOf(TileGrid.Tile(), TileGrid.Tile(), TileGrid.Tile(), TileGrid.Tile())
    private val tmpPoint = IntArray(2)                                // reusable
    private val tmpMatrix = Matrix()                                  // reusable for zoom transforms

    private val borderPaint = Paint()

    init {
        borderPaint.isAntiAlias = true
        borderPaint.strokeWidth = 1f
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = 0xFFCC3333.toInt()
    }

    /**
     * Recycles a tile only while reusableCount is positive and some tile is not in use; otherwise
     * it falls through and creates a new one. The caller is responsible for marking the result as
     * in use.
     */
    private fun obtainTile(transform: TileTransform): CachedTile {
        if (reusableCount > 0) {
            val tile = findFreeTile()
            if (tile != null) {
                tile.setTile(transform.tileX, transform.tileY, transform.zoom)
                tile.matrix.set(transform.matrix)
                reusableCount--
                return tile
            }
        }

        // A new tile is appended to renderTiles but does not change reusableCount.
        val newTile = CachedTile(this, paint, mapTileProvider, mapLayer!!, overlayLayer, highQuality, overlays)
        newTile.setTile(transform.tileX, transform.tileY, transform.zoom)
        newTile.matrix.set(transform.matrix)
        renderTiles.add(newTile)
        return newTile
    }

    /**
     * Points the comparator at the current centre and sorts the queue in place, so the nearest
     * tiles are painted first.
     */
    private fun drawQueued(context: Context, canvas: Canvas, paint: Paint) {
        synchronized(drawQueue) {
            distanceComparator.centerX = centerX
            distanceComparator.centerY = centerY
            Collections.sort(drawQueue, distanceComparator)
            for (ct in drawQueue) {
                ct.draw(context, canvas, paint)
            }
        }
    }

    private fun findFreeTile(): CachedTile? {
        // Returns the first free tile in creation order, or null when every tile is in use.
        return renderTiles.firstOrNull { !it.isInUse }
    }

    private fun findTile(tileX: Long, tileY: Long, zoom: Int): CachedTile? {
        return findTileIn(renderTiles, tileX, tileY, zoom)
    }

    private fun findTileIn(list: ArrayList<CachedTile>, tileX: Long, tileY: Long, zoom: Int): CachedTile? {
        for (ct in list) {
            if (ct.tileX == tileX && ct.tileY == tileY && ct.tileInfo.zoom == zoom) {
                return ct
            }
        }
        return null
    }

    /**
     * Try to satisfy a zoom-in request using the parent tile's cached texture.
     */
    private fun tryZoomIn(matrix: Matrix, tileX: Long, tileY: Long, zoom: Int): Boolean {
        // Use a reusable TileKey to avoid per-call allocations
        tileGrid.parentTile(tileX, tileY, zoom, scratchKey)
        // scratchKey is overwritten on each call, so only parentTile's result from this call is
        // valid here.
        val parent = findTile(scratchKey.tx, scratchKey.ty, scratchKey.zoom)

        if (parent != null && parent.isReady) {
            val tt = transformPool.next() as TileTransform
            tt[tileX, tileY, zoom] = matrix
            addZoomInSource(tt, parent)
            // Marking the parent in use stops obtainTile from recycling it before drawZoomInTiles
            // has copied its bitmap.
            parent.setInUse(true)
            return true
        }
        return false
    }

    /**
     * Try to satisfy a zoom-out request using cached quadrant tiles from the previous zoom level.
     */
    private fun tryZoomOut(matrix: Matrix, tileX: Long, tileY: Long, zoom: Int): Boolean {
        // childKeys is filled in place; its order fixes the quadrant index qi that each child
        // records below.
        tileGrid.subdivide(tileX, tileY, zoom, childKeys)

        var handled = false
        var tt: TileTransform? = null
        for (qi in 0..3) {
            val childKey = childKeys[qi]
            val tile = findTile(childKey.tx, childKey.ty, childKey.zoom)
            if (tile != null && tile.isReady) {
                // One transform is shared by all four children, so they collect under a single
                // zoomOutTiles entry.
                if (tt == null) {
                    tt = transformPool.next() as TileTransform
                    tt[tileX, tileY, zoom] = matrix
                }
                tile.setQuadrant(qi)
                addZoomOutTile(tt, tile)
                tile.setInUse(true)
                handled = true
            }
        }

        return handled
    }

    private fun drawZoomInTiles() {
        for (e in transformTiles.entries) {
            val tt = e.key
            val lst = e.value

            // Only the first source is copied, and a transform whose source has no bitmap is
            // skipped without producing a tile.
            val firstTile = lst[0]
            val tileCanvasBmp: Bitmap? = firstTile.bitmap
            if (tileCanvasBmp != null) {
                val zoomInTile = obtainTile(tt)
                // tmpPoint receives the tile's column and row within its parent quadrant, 0 or 1
                // each.
                tileGrid.quadrantOf(tt.tileX, tt.tileY, tmpPoint)
                val qx = tmpPoint[0]
                val qy = tmpPoint[1]

                // Scaling by 2 about (qx·size, qy·size) maps x to px + 2(x − px). With size 256
                // and qx 1, parent x 128 lands on 0 and x 256 stays at 256, so the parent's right
                // half fills the tile.
                tmpMatrix.setScale(
                    2f, 2f,
                    (qx * tileSize.toFloat()),
                    (qy * tileSize.toFloat())
                )

                zoomInTile.canvas.drawBitmap(tileCanvasBmp, tmpMatrix, null)
                zoomInTile.setPrepared(true)
                zoomInTile.matrix.set(tt.matrix)
                zoomInTile.setInUse(true)

                drawQueue.add(zoomInTile)

                removeTransform(firstTile, tt)
                // The parent stays reserved only while other zoom-in transforms still reference
                // it; once freed, a later obtainTile in the same pass may recycle it.
                firstTile.setInUse(hasZoomTargets(firstTile))
            }
        }
    }

    private fun drawZoomOutTiles() {
        for (e in zoomOutTiles.entries) {
            val tt = e.key
            val lst = e.value

            tileGrid.subdivide(tt.tileX, tt.tileY, tt.zoom, childKeys)

            var zoomOutTile: CachedTile? = null
            for (srcTile in lst) {
                val quadrantIdx = srcTile.quadrant

                // The target tile is obtained lazily, at most once per transform, before any
                // source is copied.
                if (zoomOutTile == null) {
                    zoomOutTile = obtainTile(tt)
                }

                val tileCanvasBmp: Bitmap? = srcTile.bitmap
                if (tileCanvasBmp != null) {
                    // The quadrant index is decoded as column idx % 2 and row idx / 2, so index 3
                    // is the lower-right child.
                    val qx = quadrantIdx % 2
                    val qy = quadrantIdx / 2

                    // Halving about (qx·size, qy·size) maps x to px + 0.5(x − px). With size 256
                    // and qx 1, child x 0 lands on 128 and x 256 on 256, so the child fills the
                    // right half.
                    tmpMatrix.setScale(
                        0.5f, 0.5f,
                        (qx * tileSize.toFloat()),
                        (qy * tileSize.toFloat())
                    )

                    zoomOutTile.canvas.drawBitmap(tileCanvasBmp, tmpMatrix, null)
                    zoomOutTile.setPrepared(true)
                    zoomOutTile.matrix.set(tt.matrix)
                    zoomOutTile.setInUse(true)

                    drawQueue.add(zoomOutTile)

                    // The child's pixels are now copied, so it is released for recycling.
                    srcTile.setInUse(false)
                }
            }
        }
    }

    /**
     * Returns true only when the tile has a non-empty list of pending zoom-in transforms.
     */
    private fun hasZoomTargets(tile: CachedTile): Boolean {
        val b = tileTransforms.containsKey(tile)
        if (!b) return false

        val list = tileTransforms[tile]
        return (list != null) && (list.size > 0)
    }

    /**
     * Records the link in both directions. TileTransform does not override equals, so both maps
     * compare keys by identity.
     */
    private fun addZoomInSource(tt: TileTransform, srcTile: CachedTile) {
        // add to zoom in transforms
        if (transformTiles.containsKey(tt)) {
            val lst = transformTiles[tt]
            lst!!.add(srcTile)
        } else {
            val lst = ArrayList<CachedTile>()
            lst.add(srcTile)
            transformTiles[tt] = lst
        }

        // add to tiles to transforms
        if (tileTransforms.containsKey(srcTile)) {
            val lst = tileTransforms[srcTile]
            lst?.add(tt)
        } else {
            val lst = ArrayList<TileTransform>()
            lst.add(tt)
            tileTransforms[srcTile] = lst
        }
    }

    private fun addZoomOutTile(tt: TileTransform, srcTile: CachedTile) {
        if (zoomOutTiles.containsKey(tt)) {
            val lst = zoomOutTiles[tt]
            lst?.add(srcTile)
        } else {
            val lst = ArrayList<CachedTile>()
            lst.add(srcTile)
            zoomOutTiles[tt] = lst
        }
    }

    /**
     * Removes only the link from source to transform; transformTiles keeps its entry until draw
     * clears the map.
     */
    private fun removeTransform(srcTile: CachedTile, tt: TileTransform) {
        if (!tileTransforms.containsKey(srcTile)) return

        val lst = tileTransforms[srcTile]
        if ((lst != null) && (lst.size > 0)) {
            lst.remove(tt)
        }
    }

    /**
     * Releases every tile and forgets them all, so the next frame rebuilds the tiles from scratch.
     */
    private fun clearTiles() {
        synchronized(renderTiles) {
            for (ct in renderTiles) {
                ct.release()
            }
            renderTiles.clear()
        }
    }

    fun addOverlay(renderableMapViewOverlay: MapOverlay2) {
        overlays.add(renderableMapViewOverlay)
        synchronized(renderTiles) {
            for (ct in renderTiles) {
                ct.addOverlay(renderableMapViewOverlay)
            }
        }
    }

    /**
     * Initialize the view port and remove queued tiles from the render queue.
     * By default the number of actual re-useable tiles is calculated based on
     * the already available tiles, but as soon as a new transform request comes
     * in, the re-useable tile counter is reduced IF a new tile is rendered.
     * When zoom caching is enabled, source tile tracking is initialized for the
     * zoom direction (in or out).
     *
     */
    fun updateView(cx: Long, cy: Long, zoom: Int, paused: Boolean) {
        centerX = cx
        centerY = cy

        // The zoom direction is only recomputed when the zoom cache is enabled, the view is not
        // paused and the level changed. For example, going from 12 to 13 gives a delta of 1 and a
        // single zoom-in step, while going from 12 to 14 gives a delta of 2, so no zoom cache is
        // used.
        if (zoomCacheEnabled && !paused && lastZoom != zoom) {
            zoomDelta = zoom - lastZoom
            zoomingIn = zoomDelta > 0
            zoomingOut = zoomDelta < 0
            singleZoomStep = abs(zoomDelta) == 1

            transformTiles.clear()
            tileTransforms.clear()
            zoomOutTiles.clear()
        }

        this.paused = paused

        drawQueue.clear()
        // While paused, tiles keep their in-use flags and pending transforms are kept, so only
        // requests matching existing tiles get drawn.
        if (paused) return

        // Every tile becomes reusable until requestTile claims it again this frame.
        for (ct in renderTiles) {
            ct.setInUse(false)
        }
        reusableCount = renderTiles.size
        pendingTransforms.clear()
        transformPool.reset()
        mapTileProvider.invalidateTiles(cx, cy, zoom)
    }

    @Synchronized
    fun releaseTiles() {
        clearTiles()
    }

    fun requestTile(m: Matrix, tileX: Long, tileY: Long, zoom: Int) {
        // An exact match on column, row and zoom is reused with the new matrix and counted against
        // reusableCount.
        val tile = findTile(tileX, tileY, zoom)
        if (tile != null) {
            tile.matrix.set(m)
            tile.setInUse(true)
            drawQueue.add(tile)
            reusableCount--
            return
        }

        // Try zoom cache: single-step zoom in or out
        var handled = false
        // The zoom cache applies only when the zoom changed by exactly one level; the direction
        // then chooses the parent tile or the four children as the source.
        if (zoomCacheEnabled && singleZoomStep) {
            handled = if (zoomingIn) {
                tryZoomIn(m, tileX, tileY, zoom)
            } else {
                tryZoomOut(m, tileX, tileY, zoom)
            }
        }

        // While paused, requests that were not otherwise served are dropped rather than queued.
        if (!handled && !paused) {
            // Add to pending list
            val tt = transformPool.next() as TileTransform
            tt[tileX, tileY, zoom] = m
            pendingTransforms.add(tt)
        }
    }

    /**
     * Execute the transformation of the requested tiles and add them to the list of to be drawn tiles.
     * Only new tiles are transformed.
     *
     */
    fun draw(ctx: Context, c: Canvas, p: Paint, zoom: Int) {
        // Zoom-derived tiles are built before the pending transforms, so the parents and children
        // they release can be recycled by obtainTile below.
        if (singleZoomStep) {
            if (zoomingIn) {
                drawZoomInTiles()
                transformTiles.clear()
                tileTransforms.clear()
            } else if (zoomingOut) {
                drawZoomOutTiles()
                zoomOutTiles.clear()
            }
            // Resetting these flags confines the zoom cache to the first frame after a zoom
            // change.
            singleZoomStep = false
            zoomingOut = false
            zoomingIn = false
        }

        if (!paused) {
            for (tt in pendingTransforms) {
                val ct = obtainTile(tt)
                drawQueue.add(ct)
                ct.setInUse(true)
            }

            drawQueued(ctx, c, p)
        } else {
            // While paused, the queue is painted in request order, without sorting.
            for (ct in drawQueue) {
                ct.draw(ctx, c, p)
            }
        }

        mapTileProvider.pauseLoading()

        // Recorded here so that the next updateView can detect a zoom change.
        lastZoom = zoom
    }

    /**
     * Release all currently stored tiles.
     */
    fun flush() {
        clearTiles()
    }

    fun removeOverlay(renderableMapViewOverlay: MapOverlay2) {
        if (!overlays.isEmpty()) {
            overlays.remove(renderableMapViewOverlay)
            synchronized(renderTiles) {
                for (ct in renderTiles) {
                    ct.removeOverlay(renderableMapViewOverlay)
                }
            }
        }
    }

    @Synchronized
    fun setMapLayer(tcInfo: TiledMapLayer) {
        this.mapLayer = tcInfo
        this.tileSize = tcInfo.tileSize
        // Existing tiles were sized for the previous layer, so they are all released.
        clearTiles()
    }

    fun setOverlayLayer(f: TiledMapLayer?) {
        overlayLayer = f
        clearTiles()
    }

    fun invalidate() {
        clearTiles()
    }

    private class DistanceComparator : Comparator<CachedTile> {
        var centerX: Long = 0
        var centerY: Long = 0

        /**
         * Compares squared Euclidean distance in tile units from the centre set by drawQueued. For
         * example, with the centre at (10, 10), tile (12, 11) scores 4 + 1 = 5 and tile (10, 13)
         * scores 9, so the first one sorts earlier.
         */
        override fun compare(lhs: CachedTile, rhs: CachedTile): Int {
            if (lhs.tileX == rhs.tileX && lhs.tileY == rhs.tileY && lhs.tileInfo.zoom == rhs.tileInfo.zoom) return 0

            val ltx = abs(lhs.tileX - centerX)
            val lty = abs(lhs.tileY - centerY)
            val leftDist = ltx * ltx + lty * lty

            val rtx = abs(rhs.tileX - centerX)
            val rty = abs(rhs.tileY - centerY)
            val rightDist = rtx * rtx + rty * rty

            if (leftDist == rightDist) return 0

            // Returns a plain -1/1 from comparing the squared distances directly. For example,
            // with leftDist 4 and rightDist 9 it returns -1.
            return leftDist.compareTo(rightDist)
        }
    }
}
