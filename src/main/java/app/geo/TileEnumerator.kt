/*
 * Turns a geographic bounding box into the tile indices that cover it at each zoom level in a
 * range, either counting them or handing them one by one to a TileVisitor. enumerate takes the
 * box's north-west and south-east corners, and the traversal picked by the EnumerationOrder given
 * at construction maps them to tile bounds through tileProjection for each zoom, reports those
 * bounds, then emits tiles. Every traversal polls the visitor's isCancelled between zooms and
 * tiles and calls finish once at the end, also after a cancel. countTiles works from the same
 * corners but needs no visitor.
 */
package app.geo

import geo2.BoundingBox
import geo2.DoublePoint
import geo2.GeoPoint
import geo2.LongPoint
import projection.TileProjection
import projection.WebMercatorProjection

/**
 * High level utility that streams tile indices for geographic bounding boxes across zoom levels.
 *
 *
 * Enumeration yields {@code (x, y, zoom)} tuples in XYZ scheme.
 */
class TileEnumerator constructor(
    private val type: EnumerationOrder = EnumerationOrder.ZXY,
    projection: TileProjection? = null
) {
    /** Preferred traversal strategies. */
    enum class EnumerationOrder {
        /**
         * ZXY walks columns then rows within each zoom, ZYX rows then columns, and RADIAL spirals
         * outward from the tile holding the box centre.
         */
        ZXY,
        ZYX,
        RADIAL
    }

    private var cache: HashMap<Any, Any> = HashMap()
    private var countingVisitor: CountingVisitor? = null
    /**
     * Falls back to a WebMercatorProjection when none is passed; being a public var, it can be
     * swapped, and later counts and traversals use the new one.
     */
    var tileProjection: TileProjection = projection ?: WebMercatorProjection()
    /** Sink used by traversal algorithms to emit tiles. */
    interface TileVisitor {
        /** Visit tile using XYZ indexing. */
        fun visit(x: Long, y: Long, z: Int)
        // Called once when a traversal ends, whether it ran past the last zoom or was cancelled.
        fun finish()
        // Polled before each zoom and before each tile; returning true stops the traversal before
        // its next tile, after which finish still runs.
        fun isCancelled(): Boolean
        /** Optional hook once the boundaries for a zoom level are known. */
        fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long)
    }

    /**
     * Counts visit calls and ignores bounds and finish; its cancel flag only changes through
     * setCancelled.
     */
    class CountingVisitor : TileVisitor {
        private var cancelled = false
        private var tileCount: Long = 0

        val count: Long
            get() = tileCount

        override fun visit(x: Long, y: Long, z: Int) {
            tileCount++
        }

        override fun finish() {
            // no-op
        }

        override fun isCancelled(): Boolean {
            return cancelled
        }

        override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {
            // no-op
        }

        fun setCancelled(cancel: Boolean) {
            cancelled = cancel
        }
    }

    /**
     * Reaches only the stored countingVisitor and does nothing while that field is null; visitors
     * passed to enumerate keep their own cancel state.
     */
    fun setCancelled(cancel: Boolean) {
        countingVisitor?.setCancelled(cancel)
    }

    /** Compute the number of tiles in the supplied bbox. */
    fun countTiles(bbox: BoundingBox, minZoom: Int, maxZoom: Int, tileSize: Int = 256): Long {
        // Corners are projected once, so only the tile lookup is repeated per zoom.
        val nw = GeoPoint()
        bbox.fillNorthWest(nw)
        val se = GeoPoint()
        bbox.fillSouthEast(se)
        val nwProjected = tileProjection.lonLatToProjected(nw.longitude, nw.latitude, DoublePoint())
        val seProjected = tileProjection.lonLatToProjected(se.longitude, se.latitude, DoublePoint())
        val scratchNw = LongPoint()
        val scratchSe = LongPoint()
        var tiles: Long = 0
        for (zoomIdx in minZoom..maxZoom) {
            tileProjection.lonLatToTile(nwProjected.x, nwProjected.y, zoomIdx, tileSize, scratchNw)
            tileProjection.lonLatToTile(seProjected.x, seProjected.y, zoomIdx, tileSize, scratchSe)
            // Absolute differences make the count independent of which corner holds the larger
            // index, and ranges are inclusive: tiles 10..12 in x and 20..21 in y give 3 * 2 = 6
            // tiles for that zoom.
            val dx = MathUtils.INSTANCE.absoluteValue(scratchSe.x - scratchNw.x) + 1
            val dy = MathUtils.INSTANCE.absoluteValue(scratchSe.y - scratchNw.y) + 1
            tiles += dx * dy
        }
        return tiles
    }

    /**
     * Drive tile traversal for a bounding box using the configured order.
     */
    fun enumerate(bbox: BoundingBox, minZoom: Int, maxZoom: Int, callback: TileVisitor, tileSize: Int = 256) {
        val nw = GeoPoint()
        bbox.fillNorthWest(nw)
        val se = GeoPoint()
        bbox.fillSouthEast(se)

        when (type) {
            EnumerationOrder.ZXY -> visitZxy(nw, se, minZoom, maxZoom, callback, tileSize)
            EnumerationOrder.ZYX -> visitZyx(nw, se, minZoom, maxZoom, callback, tileSize)
            EnumerationOrder.RADIAL -> visitRadial(bbox, nw, se, minZoom, maxZoom, callback, tileSize)
        }
    }

    private fun visitRadial(b: BoundingBox, nw: GeoPoint, se: GeoPoint, minZoom: Int, maxZoom: Int, visitor: TileVisitor, tileSize: Int) {
        // One walker serves every zoom; the reset after each zoom restarts it before the next
        // centre tile.
        val spiral = SpiralWalker()
        val centre = b.center()
        for (zoomIdx in minZoom..maxZoom) {
            if (visitor.isCancelled()) break

            val scratch = LongPoint()
            tileProjection.lonLatToTileIndex(nw.longitude, nw.latitude, zoomIdx, tileSize, scratch)
            val minTileX = scratch.x
            val minTileY = scratch.y

            tileProjection.lonLatToTileIndex(se.longitude, se.latitude, zoomIdx, tileSize, scratch)
            val maxTileX = scratch.x
            val maxTileY = scratch.y
            visitor.onZoomBounds(zoomIdx, minTileX, maxTileX, minTileY, maxTileY)

            tileProjection.lonLatToTileIndex(centre.longitude, centre.latitude, zoomIdx, tileSize, scratch)
            val centreTileX = scratch.x
            val centreTileY = scratch.y

            // The centre tile is visited before any spiral step and without a bounds check.
            visitor.visit(centreTileX, centreTileY, zoomIdx)

            while (true) {
                if (visitor.isCancelled()) break

                spiral.step()
                val tileX = centreTileX + spiral.x
                val tileY = spiral.y + centreTileY

                // Offsets outside this zoom's bounds are skipped and instead mark the bound
                // crossed: x below min sets isLeftBound, x above max isTopBound, y below min
                // isRightBound, y above max isBottomBound.
                if (tileX < minTileX || tileX > maxTileX || tileY < minTileY || tileY > maxTileY) {
                    if (tileX < minTileX) spiral.isLeftBound = true
                    if (tileX > maxTileX) spiral.isTopBound = true
                    if (tileY < minTileY) spiral.isRightBound = true
                    if (tileY > maxTileY) spiral.isBottomBound = true
                } else {
                    visitor.visit(tileX, tileY, zoomIdx)
                }

                // Stepping goes on until all four flags are set, so a single out-of-range step
                // does not end the zoom.
                if (spiral.isLeftBound && spiral.isTopBound && spiral.isRightBound && spiral.isBottomBound) {
                    break
                }
            }

            spiral.reset()

            if (zoomIdx == maxZoom) break
        }
        visitor.finish()
    }

    private fun visitZxy(nw: GeoPoint, se: GeoPoint, minZoom: Int, maxZoom: Int, visitor: TileVisitor, tileSize: Int) {
        var zoomIdx = minZoom
        while (zoomIdx <= maxZoom) {
            if (visitor.isCancelled()) break

            // Per zoom the min indices come from the north-west corner and the max from the
            // south-east; onZoomBounds gets them before any tile, even when a range is empty and
            // nothing is visited.
            val scratch = LongPoint()
            tileProjection.lonLatToTileIndex(nw.longitude, nw.latitude, zoomIdx, tileSize, scratch)
            val minTileX = scratch.x
            val minTileY = scratch.y

            tileProjection.lonLatToTileIndex(se.longitude, se.latitude, zoomIdx, tileSize, scratch)
            val maxTileX = scratch.x
            val maxTileY = scratch.y
            visitor.onZoomBounds(zoomIdx, minTileX, maxTileX, minTileY, maxTileY)

            // Column by column, each column top to bottom: bounds x 3..4 and y 7..8 give (3,7),
            // (3,8), (4,7), (4,8).
            if (minTileX <= maxTileX) {
                var tileX = minTileX
                while (tileX <= maxTileX) {
                    if (visitor.isCancelled()) break
                    if (minTileY <= maxTileY) {
                        var tileY = minTileY
                        while (tileY <= maxTileY) {
                            if (visitor.isCancelled()) break
                            visitor.visit(tileX, tileY, zoomIdx)
                            // Breaking on the maximum before incrementing keeps the index from
                            // ever passing its bound, so a bound of Long.MAX_VALUE cannot wrap
                            // around.
                            if (tileY == maxTileY) break
                            tileY++
                        }
                        // A cancel inside the row loop only leaves that loop; this check also
                        // leaves the column loop, and the zoom check then ends the traversal.
                        if (visitor.isCancelled()) break
                    }
                    if (tileX == maxTileX) break
                    tileX++
                }
            }

            // Same guard for the zoom counter, so a maxZoom of Int.MAX_VALUE does not wrap.
            if (zoomIdx == maxZoom) break
            zoomIdx++
        }
        visitor.finish()
    }

    private fun visitZyx(nw: GeoPoint, se: GeoPoint, minZoom: Int, maxZoom: Int, visitor: TileVisitor, tileSize: Int) {
        var zoomIdx = minZoom
        while (zoomIdx <= maxZoom) {
            if (visitor.isCancelled()) break

            val scratch = LongPoint()
            tileProjection.lonLatToTileIndex(nw.longitude, nw.latitude, zoomIdx, tileSize, scratch)
            val minTileX = scratch.x
            val minTileY = scratch.y

            tileProjection.lonLatToTileIndex(se.longitude, se.latitude, zoomIdx, tileSize, scratch)
            val maxTileX = scratch.x
            val maxTileY = scratch.y
            visitor.onZoomBounds(zoomIdx, minTileX, maxTileX, minTileY, maxTileY)

            // Row by row, each row left to right: bounds x 3..4 and y 7..8 give (3,7), (4,7),
            // (3,8), (4,8).
            if (minTileY <= maxTileY) {
                var tileY = minTileY
                while (tileY <= maxTileY) {
                    if (visitor.isCancelled()) break
                    if (minTileX <= maxTileX) {
                        var tileX = minTileX
                        while (tileX <= maxTileX) {
                            if (visitor.isCancelled()) break
                            visitor.visit(tileX, tileY, zoomIdx)
                            if (tileX == maxTileX) break
                            tileX++
                        }
                        if (visitor.isCancelled()) break
                    }
                    if (tileY == maxTileY) break
                    tileY++
                }
            }

            if (zoomIdx == maxZoom) break
            zoomIdx++
        }
        visitor.finish()
    }
}
