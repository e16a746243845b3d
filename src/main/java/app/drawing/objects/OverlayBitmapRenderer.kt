/*
 * Renders a GeoDataCollection off screen into a new ARGB_8888 bitmap by running the overlays' own
 * draw code against a private TiledMapView with a fixed pixel size, no tiles, no rotation and no
 * scrolling. render fills the background and sets that view's center and zoom, from the caller's
 * bbox or from the collection's bounds via getZoomLevelForBox. Only then does it draw, because
 * projection reads both values. RenderMapView projects lat/lon with TileMath relative to its
 * center, shifts x by one world width when that helps, and clips segments to the bitmap rectangle.
 * The scratch path and points are instance fields reused by every render call.
 */
package app.drawing.objects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import app.geo.DistanceCalculator
import app.geo.PolylineHelper
import app.overlay.MapOverlay2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TileMath
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TiledMapView
import geo2.BoundingBox
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.GeoPoint2
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * Renderer for [GeoDataCollection]s into bitmaps.
 */
class OverlayBitmapRenderer {

    /**
     * Scratch objects: path is handed to every polygon, multipolygon and line draw as its reuse
     * Path, origin receives bbox centers, and pointA and pointB receive edge crossings in
     * clipSegmentToView.
     */
    private val path = Path()
    private val origin = GeoPoint(0.0, 0.0)
    private val pointA = FloatPoint(0f, 0f)
    private val pointB = FloatPoint(0f, 0f)

    /**
     * Set by the caller; a default instance renders 256 x 256 on opaque white with no bbox and no
     * fixed zoom.
     */
    class RenderParams {
        var bbox: BoundingBox? = null

        var style: GeoStyle? = null

        var width: Int = 256

        var height: Int = 256

        // Null skips the fill, so the bitmap keeps the pixels it was created with.
        var backgroundColor: Int? = Color.parseColor("#ffffffff")

        // -1 means no fixed zoom; it is read only when bbox is set, since without a bbox the zoom
        // is always computed.
        var zoom: Int = -1
    }

    /**
     * Render the given [GeoDataCollection] into a bitmap.
     */
    fun render(ftCollection: GeoDataCollection, params: RenderParams = RenderParams()): Bitmap {
        val bmp = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        params.backgroundColor?.let {
            canvas.drawColor(it)
        }

        val mapView = RenderMapView(params.width, params.height)

        // With a caller bbox, the view reports it as its visible bbox and is centered on it;
        // without a zoom the new view keeps zoomLevel 0, where the whole world is one 256 px tile.
        val mapBbox: BoundingBox = if (params.bbox != null) {
            val bbox = params.bbox!!
            mapView.viewBbox = bbox
            mapView.setMapCenter(bbox.getCenter(origin))
            if (params.zoom != -1) {
                // applyZoomLevel only stores the zoom level in this view.
                mapView.applyZoomLevel(params.zoom)
            }
            bbox
        } else {
            // Without a caller bbox, viewBbox stays the world box and the zoom is fitted to the
            // collection's own bounds.
            val bbox = ftCollection.getBoundingBox()
            mapView.setMapCenter(bbox.getCenter(origin))
            // This returns a zoom level from zoomToFit, which may be -1 when nothing fits.
            val zoom = mapView.getZoomLevelForBox(bbox)
            // A box that fits at no zoom from 1 to 23 is drawn at zoom 0, the whole world in 256
            // px.
            mapView.applyZoomLevel(max(zoom, 0))
            bbox
        }

        // Draw order sets stacking: polygons first, then multipolygons and lines, with points last
        // on top. Multipolygons go through drawPolygons, which also sets their isVisible from the
        // bbox overlap test.
        for (polygon in ftCollection.polygons) polygon.draw(canvas, mapView, mapBbox, path, params.style)
        for (multiPolygon in ftCollection.multiPolygons) multiPolygon.drawPolygons(canvas, mapView, mapBbox, path, params.style)
        for (line in ftCollection.paths) line.drawOverlay(canvas, mapView, mapBbox, path)
        // Points take Unit as their reuse argument rather than the Path.
        for (point in ftCollection.points) point.drawOverlay(canvas, mapView, mapBbox, Unit)

        return bmp
    }

    /**
     * Center, zoom and viewBbox are plain fields; render builds a fresh instance each time, so
     * nothing carries over between bitmaps.
     */
    private inner class RenderMapView(private val width: Int, private val height: Int) : TiledMapView {
        override fun release() {}

        override var zoomLevel: Int = 0
        private var loaded = false

        override fun isInitialized(): Boolean {
            return loaded
        }

        override val pendingRequestsCount: Int
            get() = 0

        override val heading: Float
            get() = 0f

        override val uniqueTileZoomLevel: Int
            get() = 0

        override val zoomLevelAdjustedToEPSG3857: Int
            get() = zoomLevel

        override val mapRotation: Float
            get() = 0f

        override val viewOverlays: List<Any>
            get() = ArrayList()

        override val mapOverlays: List<Any>
            get() = ArrayList()

        override val tiledOverlay: TiledMapLayer?
            get() = null

        override val tiledMapLayer: TiledMapLayer?
            get() = null

        /**
         * Depends on the current center latitude and zoom, so it changes after setMapCenter or
         * applyZoomLevel.
         */
        override val metersPerPixel: Double
            get() = projection.metersPerPixel(mapCenter.latitude, zoomLevel, tileSize, baseScale)

        override val baseScale: Float
            get() = 1f

        override val overZoomFactor: Float
            get() = 1f

        /**
         * Integer halves truncate: a width of 255 gives 127, placing the map center at pixel x
         * 127.
         */
        private val halfWidth = (width.toFloat() / 2f).toInt()
        private val halfHeight = (height.toFloat() / 2f).toInt()
        private val tileSize = 256
        private val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        private val mapCenter = GeoPoint(0.0, 0.0)
        var viewBbox = BoundingBox.world()

        private val projection = TileMath()
        private val segmentClipper = PolylineHelper()
        private val geometryUtil = DistanceCalculator()


        private val topLeftCorner = GeoPoint(0.0, 0.0)
        private val topRightCorner = GeoPoint(0.0, 0.0)
        private val bottomLeftCorner = GeoPoint(0.0, 0.0)
        private val bottomRightCorner = GeoPoint(0.0, 0.0)

        override fun computeVisibleBoundingBox(reuse: BoundingBox): BoundingBox {
            reuse.set(viewBbox)

            return reuse
        }

        private fun tileCount(zoom: Int): Int {
            // 2^zoom tiles per axis, e.g. zoom 3 gives 8, so with 256 px tiles the world is 2048
            // px wide.
            return 2.0.pow(zoom.toDouble()).toInt()
        }

        /**
         * Scans from zoom 23 down to 1 and returns the first, thus most detailed, zoom at which
         * the view's width and height in meters both strictly exceed the box. For example, for a
         * 1000 x 800 m box, if zoom 16 covers only 600 x 600 m and zoom 15 covers 1200 x 1200 m,
         * it returns 15. Returns -1 when even zoom 1 is too small; zoom 0 is never returned.
         */
        fun zoomToFit(widthInMeters: Float, heightInMeters: Float): Int {
            for (zoom in 23 downTo 1) {
                val zoomMpp = projection.metersPerPixel(mapCenter.latitude, zoom, tileSize = tileSize, baseScale = baseScale)
                if ((width * zoomMpp > widthInMeters) && (height * zoomMpp > heightInMeters)) {
                    return zoom
                }
            }

            return -1
        }

        /**
         * Returns null for a non-positive view size. dc and dr are the world-pixel coordinates of
         * the view's top-left corner, found by subtracting half the view from the center's world
         * pixel, so the map center lands at (halfWidth, halfHeight).
         */
        private fun projectToScreen(lat: Double, lon: Double, reuse: FloatPoint): FloatPoint? {
            if (width <= 0 || height <= 0) return null
            val dc = projection.lonToPixelX(mapCenter.longitude, zoomLevel, tileSize) - halfWidth
            val dr = projection.latToPixelY(mapCenter.latitude, zoomLevel, tileSize) - halfHeight
            reuse.x = (projection.lonToPixelX(lon, zoomLevel, tileSize) - dc).toFloat()
            reuse.y = (projection.latToPixelY(lat, zoomLevel, tileSize) - dr).toFloat()

            // shift by one world width if that brings the point closer to the view
            if (reuse.x < bounds.left) {
                val mapPixelSize = (tileCount(zoomLevel) * tileSize).toDouble()

                val distance = abs(reuse.x - bounds.left)
                val wrappedX = reuse.x + mapPixelSize
                val wrappedDistance = abs(wrappedX - bounds.left)
                if (wrappedDistance < distance) {
                    reuse.x = wrappedX.toFloat()
                }
            }
            else if (reuse.x > bounds.right) {
                val mapPixelSize = (tileCount(zoomLevel) * tileSize).toDouble()

                val distance = abs(reuse.x - bounds.right)
                val wrappedX = reuse.x - mapPixelSize
                val wrappedDistance = abs(wrappedX - bounds.right)
                if (wrappedDistance < distance) {
                    reuse.x = wrappedX.toFloat()
                }
            }
            return reuse
        }

        override fun toScreenPoint(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint? {
            return projectToScreen(gPoint.latitude, gPoint.longitude, reuse)
        }

        /**
         * drawIfOutsideOfBbox is not consulted; every point is projected.
         */
        override fun projectLatLon(lat: Double, lon: Double, reuse: FloatPoint, drawIfOutsideOfBbox: Boolean): FloatPoint? {
            return projectToScreen(lat, lon, reuse)
        }

        override fun locationToScreenPoint(loc: Location, reuse: FloatPoint): FloatPoint? {
            return projectToScreen(loc.latitude, loc.longitude, reuse)
        }

        override fun applyZoomLevel(zoom: Int): Boolean {
            zoomLevel = zoom

            return true
        }

        override fun resolveMapCenter(reuse: GeoPoint): GeoPoint {
            reuse.copyFrom(mapCenter)

            return reuse
        }

        override fun setMapCenter(center: GeoPoint2) {
            this.mapCenter.copyFromPoint(center)
        }

        override fun setMapCenterLatLon(lat: Double, lon: Double) {
            mapCenter.set(lat, lon)
        }

        override fun screenToLatLon(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
            return null
        }

        override fun scrollMap(dx: Double, dy: Double, distX: Float, distY: Float, animate: Boolean): Boolean {
            return false
        }

        /**
         * Box width in meters is the longer of its top and bottom edges, which differ with
         * latitude, and height is the longer of its two sides, so the chosen zoom covers the
         * widest extent.
         */
        override fun getZoomLevelForBox(bbox: BoundingBox): Int {
            // Get all corners

            val topLeft = bbox.getTopLeft(topLeftCorner)
            val topRight = bbox.getTopRight(topRightCorner)
            val bottomLeft = bbox.getBottomLeft(bottomLeftCorner)
            val bottomRight = bbox.getBottomRight(bottomRightCorner)

            val w = max(
                geometryUtil.distance(topLeft, topRight),
                geometryUtil.distance(bottomLeft, bottomRight),
            ).toFloat()
            val h = max(
                geometryUtil.distance(topLeft, bottomLeft),
                geometryUtil.distance(topRight, bottomRight),
            ).toFloat()

            return this.zoomToFit(w, h)
        }

        private val tmpCornerA = FloatPoint(0f, 0f)
        private val tmpCornerB = FloatPoint(0f, 0f)

        // edge codes: 8 = top, 4 = bottom, 1 = left, 2 = right; the given edge is skipped
        private fun findExitEdge(edges: Int, startPoint: FloatPoint, endPoint: FloatPoint, touchPoint: FloatPoint): Int {
            if (edges != 8) {
                tmpCornerA.setXY(0f, 0f)
                tmpCornerB.setXY(width.toFloat(), 0f)
                if (segmentClipper.intersectSegments(tmpCornerA, tmpCornerB, startPoint, endPoint, false, touchPoint)) return 8
            }
            if (edges != 4) {
                tmpCornerA.setXY(0f, height.toFloat())
                tmpCornerB.setXY(width.toFloat(), height.toFloat())
                if (segmentClipper.intersectSegments(tmpCornerA, tmpCornerB, startPoint, endPoint, false, touchPoint)) return 4
            }
            if (edges != 1) {
                tmpCornerA.setXY(0f, 0f)
                tmpCornerB.setXY(0f, height.toFloat())
                if (segmentClipper.intersectSegments(tmpCornerA, tmpCornerB, startPoint, endPoint, false, touchPoint)) return 1
            }
            if (edges != 2) {
                tmpCornerA.setXY(width.toFloat(), 0f)
                tmpCornerB.setXY(width.toFloat(), height.toFloat())
                if (segmentClipper.intersectSegments(tmpCornerA, tmpCornerB, startPoint, endPoint, false, touchPoint)) return 2
            }
            return -1
        }

        /**
         * Stays true: setDoDraw does not change it.
         */
        private var doDraw = true

        override fun setDoDraw(draw: Boolean) {
        }

        override fun isDrawing(): Boolean {
            return doDraw
        }

        override fun invalidateRect(reuse: Rect) {
            // nothing to do for this implementation
        }

        override fun invalidate() {
            // nothing to do for this implementation
        }

        /**
         * Projects both ends to pixels, then rewrites reuse0 and reuse1 so they span only the
         * visible part of the segment; returns true when any of it lies in view.
         */
        override fun clipSegmentToView(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
            reuse0: FloatPoint,
            reuse1: FloatPoint,
            keepOneInside: Boolean
        ): Boolean {
            // project both points to screen coordinates
            projectLatLon(lat1, lon1, reuse0, true)
            projectLatLon(lat2, lon2, reuse1, true)

            val p1InView = segmentClipper.isPointInRect(bounds, reuse0)
            val p2InView = segmentClipper.isPointInRect(bounds, reuse1)

            if (p1InView && p2InView) {
                return true
            } else {
                // Only the start is outside: it is moved to where the segment crosses an edge.
                if (!p1InView && p2InView) {
                    findExitEdge(0, reuse0, reuse1, pointA)
                    reuse0.setFrom(pointA)

                    return true
                } else if (p1InView) {
                    findExitEdge(0, reuse0, reuse1, pointB)
                    reuse1.setFrom(pointB)

                    return true
                } else {
                    // Both ends outside: the first crossing goes to pointA, and the second search
                    // skips that edge so pointB gets the other crossing.
                    if (segmentClipper.isSegmentVisible(reuse0, reuse1, bounds)) {
                        val edge1 = findExitEdge(0, reuse0, reuse1, pointA)
                        findExitEdge(edge1, reuse0, reuse1, pointB)

                        // Without keepOneInside the ends follow edge search order, which can flip
                        // direction: a segment running right to left across the view still gets
                        // its left crossing in reuse0. With it, reuse0 takes whichever crossing is
                        // nearer the original start, keeping the segment's direction.
                        if (!keepOneInside) {
                            reuse0.setFrom(pointA)
                            reuse1.setFrom(pointB)
                        } else {
                            val d0 = segmentClipper.pointDistance(reuse0, pointA)
                            val d1 = segmentClipper.pointDistance(reuse0, pointB)

                            if (d0 > d1) {
                                reuse0.setFrom(pointB)
                                reuse1.setFrom(pointA)
                            } else {
                                reuse0.setFrom(pointA)
                                reuse1.setFrom(pointB)
                            }
                        }

                        return true
                    }
                }
            }

            // Reached when both ends are outside and the segment misses the view.
            return false
        }

        override fun initMapView(ctx: Context, cacheRoot: File, tiledMapLayer: TiledMapLayer?, callback: TileMapViewCallback,
                                      lat: Double, lon: Double, tileZoom: Int) {
            // nothing to do for this map view implementation
        }

        /**
         * Lifecycle, tile cache and overlay calls are no-ops in this view.
         */
        override fun pause() {}

        override fun resume() {}

        override fun clearTileCache() {}

        override fun addOverlay(overlay: MapOverlay2) {}

        override fun removeMapOverlayIfPresent(overlay: MapOverlay2): Boolean {
            return false
        }

        override fun addOverlayAt(overlay: MapOverlay2, layer: TiledMapView.OverlayLayer) {}

        override fun addMapOverlay(overlay: MapOverlay2) {}

        override fun drawBitmapOverlay(
            bmp: Bitmap,
            xOffPx: Int,
            yOffPx: Int,
            alpha: Float,
            overlays: List<MapOverlay2>
        ) {}

        override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
            // nothing to do here
        }
    }
}
