/*
 * Lists, for each zoom level in a range, the map tiles that a polyline passes through, handing
 * each tile's x, y and zoom to a TileVisitor. walkTiles loops over zooms and walkSegments over
 * consecutive point pairs. walkSegment steps from the start tile to the end tile, either by a
 * straight run along a row or column, or by intersecting the rest of the segment with the current
 * tile's edges and then moving a short distance past the crossing. All methods share the scratch
 * buffers and the last-emitted tile, so one instance must not run two walks at once.
 */
package com.miberen.mapapp

import geo2.BoundingBox
import geo2.GeoPoint
import geo2.GeoPoint2
import app.geo.GeoMath
import app.geo.TileEnumerator.CountingVisitor as TileCounter
import app.geo.TileEnumerator.TileVisitor

/**
 * Allows to walk along a line-path while spotting tiles for every zoom-level we pass.
 *
 * @param points list of geo-points to walk along.
 */
class TileLineWalker(private val points: ArrayList<GeoPoint2>?, private val tileSize: Int, lineWidth: Float) {

    /**
     * Reusable holder for the pair of points being walked, so no object is allocated per segment;
     * both ends stay null until set is first called.
     */
    private class Segment {
        var start: GeoPoint2? = null
            private set
        var end: GeoPoint2? = null
            private set

        operator fun set(
            start: GeoPoint2,
            end: GeoPoint2
        ) {
            this.start = start
            this.end = end
        }
    }

    private val tileIndexer = TileMath()
    private val segment = Segment()
    /**
     * Out-buffers for latLonToTile: walkSegment reads index 0 as the tile x and index 1 as the
     * tile y.
     */
    private val startTile = LongArray(2)
    private val endTile = LongArray(2)
    private val tmpCoords = DoubleArray(2)
    private val geometry = BoundingBox()

    private val cornerA = GeoPoint()
    private val cornerB = GeoPoint()
    private val cornerTmp = GeoPoint()

    /**
     * Position reached so far on the current segment. updateWindow replaces this reference with
     * the intersection point it is given.
     */
    private var current = GeoPoint()

    /**
     * Two-point path for pointAlongPath: index 0 is the point to advance from and index 1 is the
     * segment end. The constructor only sizes it, and both slots are overwritten before use.
     */
    private val window = ArrayList<GeoPoint2>()

    /**
     * Sentinels that no real tile is expected to match, so the first tile of a walk gets emitted.
     */
    private var lastX = Long.MAX_VALUE
    private var lastY = Long.MIN_VALUE
    private var lastZoom = -1

    private val pointCount: Int

    /**
     * A segment needs at least two points, so a null or shorter list fails with
     * IllegalArgumentException.
     */
    init {
        if (points == null || points.size < 2) {
            throw IllegalArgumentException()
        }
        pointCount = points.size
        window.add(points[0])
        window.add(points[1])
    }

    /**
     * Drops a tile only when it equals the one emitted just before, and this holds across segment
     * and zoom boundaries too. A tile that is revisited later is reported again.
     */
    private fun emitTileIfChanged(x: Long, y: Long, zoom: Int, visitor: TileVisitor) {
        if (lastX != x || lastY != y || lastZoom != zoom) {
            visitor.visit(x, y, zoom)
            lastX = x
            lastY = y
            lastZoom = zoom
        }
    }

    /**
     * Runs a full walk with a counting visitor, so the count includes non-consecutive revisits.
     */
    fun countTiles(fromZoom: Int, toZoom: Int): Long {
        val counter = TileCounter()
        walkTiles(fromZoom, toZoom, counter)
        return counter.count
    }

    /**
     * If the segment start and segment end points are both exactly horizontally or vertically aligned
     * we know that the segment only crosses through one row/column of tiles, so no intersections need
     * to be calculated.
     */
    private fun walkAxisAligned(startX: Long, startY: Long, endX: Long, endY: Long, zoom: Int, visitor: TileVisitor): Boolean {
        // Walks inclusively from start to end. For example, start (3, 5) and end (3, 2) give
        // increment -1 and emit (3, 5), (3, 4), (3, 3), (3, 2), stopping when y reaches 1. A start
        // equal to the end matches neither branch and returns false.
        if (startX == endX && startY != endY) {
            val increment = if (startY < endY) 1 else -1
            var y = startY
            while (y != endY + increment) {
                emitTileIfChanged(startX, y, zoom, visitor)
                y += increment
            }
            return true
        } else if (startY == endY && startX != endX) {
            val increment = if (startX < endX) 1 else -1
            var x = startX
            while (x != endX + increment) {
                emitTileIfChanged(x, startY, zoom, visitor)
                x += increment
            }
            return true
        }
        return false
    }

    private fun walkSegments(zoom: Int, visitor: TileVisitor) {
        for (i in 1 until pointCount) {
            segment.set(points!![i - 1], points[i])
            walkSegment(segment, zoom, visitor)
        }
    }

    /**
     * minX/minY hold the start tile and maxX/maxY hold the end tile; they are not a sorted range.
     * minX/minY then move towards the end as the walk goes on.
     */
    private fun walkSegment(s: Segment, zoom: Int, visitor: TileVisitor) {
        toTileIndex(s.start!!, zoom, startTile)
        toTileIndex(s.end!!, zoom, endTile)

        var minX = startTile[0]
        var minY = startTile[1]
        val maxX = endTile[0]
        val maxY = endTile[1]
        if (minX == maxX && minY == maxY) {
            emitTileIfChanged(minX, minY, zoom, visitor)
            return
        } else if (walkAxisAligned(minX, minY, maxX, maxY, zoom, visitor)) {
            return
        }
        emitTileIfChanged(minX, minY, zoom, visitor)
        // Step length used after each edge crossing: four times metersPerPixel at the segment's
        // start latitude, so it shrinks as zoom grows.
        val distance = tileIndexer.metersPerPixel(s.start!!.latitude, zoom, this.tileSize) * 4.0

        // copyFromPoint writes into whatever object current refers to at this moment, which after
        // a first segment is an earlier intersection point.
        window[1] = s.end!!
        current.copyFromPoint(s.start!!)
        while (true) {
            tileIndexer.tileToLatLon(minX, minY, zoom, this.tileSize, tmpCoords)
            val x0 = tmpCoords[0]
            val y0 = tmpCoords[1]
            tileIndexer.tileToLatLon(minX + 1, minY + 1, zoom, this.tileSize, tmpCoords)
            val x1 = tmpCoords[0]
            val y1 = tmpCoords[1]

            var x = minX
            var y = minY

            // Bounds of the current tile, built from its own corner and the corner it shares with
            // tile (minX + 1, minY + 1).
            geometry.setBounds(x0, y1, x1, y0)

            @Suppress("ReplaceCallWithBinaryOperator")
            with(GeoMath.calc) {

                // Each test checks the segment's remaining part against one tile edge (north, east,
                // south, west); the edge it crosses picks the neighbour tile in that direction. The
                // intersection is stored in cornerTmp, the point from which the next step starts.
                if (intersect(
                        geometry.fillNorthWest(cornerA),
                        geometry.fillNorthEast(cornerB),
                        current,
                        s.end!!, false, cornerTmp
                    )
                ) {
                    // Crossing the north edge steps to y - 1, so tile y grows southward here.
                    y = minY - 1
                } else if (intersect(
                        geometry.fillNorthEast(cornerA),
                        geometry.fillSouthEast(cornerB),
                        current,
                        s.end!!, false, cornerTmp
                    )
                ) {
                    x = minX + 1
                } else if (intersect(
                        geometry.fillSouthWest(cornerA),
                        geometry.fillSouthEast(cornerB),
                        current,
                        s.end!!, false, cornerTmp
                    )
                ) {
                    y = minY + 1
                } else if (intersect(
                        geometry.fillNorthWest(cornerA),
                        geometry.fillSouthWest(cornerB),
                        current, s.end!!, false, cornerTmp
                    )
                ) {
                    x = minX - 1
                }
            }

            // If no edge test succeeds, x and y still name the current tile, and this emit is
            // dropped as a repeat.
            emitTileIfChanged(x, y, zoom, visitor)

            // Once the neighbour lines up with the end tile on a row or column, the rest is a
            // straight run and the walk ends here.
            if (walkAxisAligned(x, y, maxX, maxY, zoom, visitor)) {
                return
            }

            // Move a fixed distance along the segment,
            // using this distance to approximate how far along
            // the segment we have to move to cross
            // one tile in the X or Y direction
            updateWindow(cornerTmp, distance)

            // Find the tile that holds the advanced point again. The step can overshoot the
            // neighbour into another tile, which is then emitted as well.
            toTileIndex(current, zoom, startTile)
            val stX = startTile[0]
            val stY = startTile[1]

            if (stX != x || stY != y) {
                emitTileIfChanged(stX, stY, zoom, visitor)
            }
            minX = stX
            minY = stY

            if (minX == maxX && minY == maxY) {
                break
            }
        }
    }

    private fun toTileIndex(point: GeoPoint2, zoom: Int, out: LongArray) {
        tileIndexer.latLonToTile(point.latitude, point.longitude, zoom, this.tileSize, out)
    }

    /**
     * After this call, current, window[0] and the given point are one object, so anything written
     * into current also changes window[0].
     */
    private fun updateWindow(point: GeoPoint, distance: Double) {
        current = point
        window[0] = point

        @Suppress("ReplaceCallWithBinaryOperator")
        with(GeoMath.calc) {
            val length = distanceBetween(current, window[1])
            pointAlongPath(window, length, distance, current)
        }
    }

    /**
     * An empty range (fromZoom > toZoom) walks nothing, but finish is still called once.
     */
    fun walkTiles(fromZoom: Int, toZoom: Int, callback: TileVisitor) {
        if (fromZoom <= toZoom) {
            for (zoom in fromZoom..toZoom) {
                walkSegments(zoom, callback)
            }
        }
        callback.finish()
    }

}
