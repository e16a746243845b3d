/*
 * Renders a tiled map inside an Android View and converts between screen pixels, planet pixels,
 * projected coordinates and latitude/longitude. The map state is a center latitude/longitude, an
 * integer zoom level and tileMatrix. tileMatrix scales by baseScale times overZoomFactor and
 * rotates by mapRotation about the view center, and the draws and conversions all derive from
 * these three. onDraw works out the tile range from the rotated view's corners, asks the
 * TileOverlayRenderer for each visible tile and then draws the two overlay lists. Nothing works
 * until init has run and the view has a size, because only then does initTileProvider build the
 * provider, renderer and touch detectors. Zoom, rotation and pan animations move tileMatrix or the
 * center frame by frame and set the final state in their end listeners.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.VisibleForTesting
import appres.DrawableRes
import appres.StringRes
import geo2.BoundingBox
import geo2.DoublePoint
import geo.DoubleRect
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.GeoPosition
import geo2.LongPoint
import app.overlay.MapOverlay2
import app.overlay.NorthArrowOverlay
import projection.TileProjection
import projection.WebMercatorProjection
import res.DimenRes
import app.geo.CircularRange
import app.geo.DistanceCalculator as GeoCalculator
import app.geo.GeoMath
import app.geo.Geodesic
import app.geo.Logger
import app.geo.MatrixInterpolator
import app.geo.MatrixScaleReader as MatrixUtils
import app.geo.PolylineHelper as PlaneGeometry
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * The view passes itself into the tile provider config in initTileProvider, and tile status comes
 * back through onViewChanged.
 */
class ScreenTileMapView2(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs), TiledMapView, ViewListener {

    // view size and center in screen pixels
    private var viewWidth = 0f
    /**
     * centerX and centerY are the pivot for every scale and rotation applied to tileMatrix. They
     * stay 0 until onSizeChanged runs.
     */
    private var centerX = 0f
    private var viewHeight = 0f
    private var centerY = 0f

    /**
     * Left and top stay 0, and onSizeChanged sets right and bottom. It is therefore the view's own
     * area in local pixels, used for tile visibility, date-line wrapping and segment clipping.
     */
    private val viewRect = RectF()
    private val viewCenter = FloatPoint()

    /**
     * Refreshed from the layer on each onDraw for the current zoom. A positive value makes the
     * tile loop start one tile earlier.
     */
    internal var pixelOffsetX = 0
        private set
    internal var pixelOffsetY = 0
        private set

    /**
     * Replaced by the layer's tile size in init and setTiledMapLayer. Every pixel and tile
     * conversion uses it.
     */
    private var tileSize = 256
    private var mapLayer: TiledMapLayer? = null
    private var overlayLayer: TiledMapLayer? = null

    /**
     * Assigning a projection also clears drawingDisabled, so a new projection turns drawing back
     * on.
     */
    var proj: TileProjection = WebMercatorProjection()
        @Synchronized set(newProjection) {
            field = newProjection
            drawingDisabled = false
        }

    /**
     * Handed to the tile renderer. Bitmap filtering smooths tiles that tileMatrix scales or
     * rotates.
     */
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * Used only for the centered message drawn when no ready map layer exists.
     */
    private val textPaint = TextPaint().apply {
        textSize = resources.getDimension(DimenRes.mapTextSize)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = -13421773
    }

    // center of the map in planet pixels and the tile containing it
    private val centerPixel = DoublePoint()
    /**
     * Index of the tile holding centerPixel. isTileVisible always accepts it, and both draw paths
     * pass it to the renderer's updateView.
     */
    private val centerTile = LongPoint()

    /**
     * mapOverlayList is drawn before viewOverlayList, so view overlays appear on top.
     * addOverlayAt, addMapOverlay and the draw loops synchronize on the list itself.
     */
    private val mapOverlayList = ArrayList<MapOverlay2>()
    private val viewOverlayList = ArrayList<MapOverlay2>()

    private var gestureDetector: GestureDetector? = null
    var tapZoomEnabled = true

    /**
     * Set by initTileProvider to the lowest zoom at which the whole world, 2^z tiles across, is
     * wider than the view's longer side. canZoomOut keeps the level above one below it.
     */
    private var uniqueTileZoomLevel = 0
    override fun getUniqueTileZoomLevel() = uniqueTileZoomLevel

    /**
     * Rebuilt by every initTileProvider call that passes its size check, and the previous
     * provider's cache is cleared first.
     */
    var mapTileProvider: DefaultMapTileProvider? = null
        private set

    /**
     * True whenever roundedCornersRadius is above 0. When true, onDraw clips to clipPath and init
     * skips the background drawable.
     */
    private var clipRoundedCorners = false
    private var clipPath: Path? = null

    var roundedCornersRadius = 0f
        set(cornerRadius) {
            clipRoundedCorners = cornerRadius > 0f
            field = cornerRadius
        }

    private val tmpBBox = BoundingBox()
    private val projBounds = DoubleRect()
    /**
     * Maps unscaled view positions of tiles to final screen positions: scale by baseScale times
     * overZoomFactor, then rotate by mapRotation, both about the view center. Writers rebuild it
     * in that order inside synchronized(tileMatrix). Only the zoom animation writes interpolated
     * values into it directly.
     */
    private val tileMatrix = Matrix()
    /**
     * Per-tile matrix: translate to the tile's unscaled position, then apply tileMatrix or the
     * matrix passed to drawMap.
     */
    private val tileDrawMatrix = Matrix()
    private val geoPointNW = GeoPoint()
    private val geoPointNE = GeoPoint()
    private val geoPointSW = GeoPoint()
    private val geoPointSE = GeoPoint()

    /**
     * Created by initTileProvider. Until then drawMap returns at once and onDraw requests no
     * tiles.
     */
    private var tileDrawer: TileOverlayRenderer? = null
    private var touchHandler: TouchGestureDetector? = null
    private var rotateHandler: TwoFingerGestureDetector? = null

    // screen positions of the four corners of a tile
    private val tileCorners = Array(4) { FloatPoint() }

    private val gestureGeoPoint = GeoPoint()

    private var baseScale: Float = 1f
    override fun getBaseScale() = baseScale
    /**
     * Rebuilds tileMatrix at once, keeping the current over-zoom factor and rotation.
     */
    override fun setBaseScale(scale: Float) {
            this.baseScale = scale
            synchronized(tileMatrix) {
                val mapScale = scale * overZoomFactor
                tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
        }

    private val rotationSupported = true
    /**
     * Switched by feature bit 16. Turning it off also resets the step and factor.
     */
    private var overZoomEnabled = true

    /**
     * Ranges from 0 to 3. Each step past the layer's max zoom multiplies the scale by 1.71.
     */
    var overZoomStep = 0
        private set

    /**
     * zoomIn and zoomOut set this to 1.71 raised to overZoomStep, giving 1, 1.71, about 2.92 and
     * about 5.0.
     */
    private var overZoomFactor = 1f
    override fun getOverZoomFactor() = overZoomFactor

    /**
     * Feature bit 32. When false, onDraw skips overlays while a zoom animation runs.
     */
    private var drawOverlaysWhileZooming = true
    private val cacheTileBitmaps = true
    /**
     * Receives the nine interpolated values of the zoom animation before they are written into
     * tileMatrix.
     */
    private val matrixValues = FloatArray(9)
    private var rotationEnabled = true

    /**
     * Screen rotation in degrees applied to tileMatrix. The heading is derived from it as (360 -
     * rotation) % 360.
     */
    private var mapRotation = 0f
    override fun getMapRotation() = mapRotation

    /**
     * Bits last set or cleared through setFeatureEnabled. They are saved and restored with the
     * instance state.
     */
    private var featureFlags = 0
    /**
     * While true, onDraw draws nothing. It is set during setTiledMapLayer and by setDoDraw(false).
     */
    private var drawingDisabled = false

    /**
     * Set in init before initialized becomes true, which is why initTileProvider can dereference
     * it with !!.
     */
    var fileRoot: File? = null
        private set

    private var cacheDir: File? = null
    private var callback: TileMapViewCallback? = null
    private var initialized = false
    /**
     * Makes onViewReady fire once, on the first provider build that finds a callback.
     */
    private var readyNotified = false

    /**
     * The map center. Each draw and every screen/geo conversion starts from it.
     */
    private var centerLat = 0.0
    private var centerLon = 0.0

    /**
     * Integer zoom of the drawn tiles. Any fractional scale comes only from tileMatrix.
     */
    private var zoomLevel = 0
    override fun getZoomLevel() = zoomLevel

    private val geoCalculator = GeoCalculator()
    private val appContext: Context = ctx.applicationContext
    private val planeGeometry = PlaneGeometry()
    private val tmpCenterPoint = FloatPoint()
    private val tmpDoublePoint = DoublePoint()
    private val tmpTilePoint = LongPoint()
    private var showZoomAnimation = true

    /**
     * Target of the zoom animation: the current tileMatrix shifted so the zoom point reaches the
     * view center, then scaled about the center.
     */
    private val zoomAnimDstMatrix by lazy { Matrix() }
    private val matrixInterpolation by lazy { MatrixInterpolator() }

    /**
     * Time of the last level change through zoomTo. A change within 350 ms of the previous one
     * skips the animation.
     */
    private var lastZoomTime = 0L
    private var zoomAnimPending = false
    /**
     * Last zoom animator started. zoomTo cancels it when a new level arrives while it is still
     * running.
     */
    private var zoomAnimator: ValueAnimator? = null
    /**
     * Holds the geo point under the zoom point, which becomes the center once the zoom takes
     * effect.
     */
    private val zoomGeoPoint = GeoPoint()

    /**
     * Wraps rotations into a 360-degree circle for the animated heading change.
     */
    private val rotationRange = CircularRange(360f)
    /**
     * Start and end rotation of the heading animation, as filled in by rotationRange.
     */
    private val rotationAnimValues = FloatArray(2)

    // results of clipping a line against the view edges
    private val clipPoint0 = FloatPoint()
    private val clipPoint1 = FloatPoint()

    // the view edge currently tested for intersection
    private val edgeStart = FloatPoint()
    private val edgeEnd = FloatPoint()

    /**
     * Filled on each onDraw from the rotated view's projected bounds. computeVisibleBoundingBox
     * and drawMap read this copy.
     */
    private val visibleBBox = BoundingBox()
    /**
     * Two-float scratch shared by mapPoint, screenToProj and screenToLatLon. Each of them reads it
     * back before returning.
     */
    private val tmpPoint = FloatArray(2)
    private val tmpMatrix by lazy { Matrix() }

    /**
     * Set by computeProjBounds when the view's projected bounds reach past the projection's west
     * or east bound.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var overWrappingLon = false

    /**
     * Center of the bitmap last rendered by drawBitmapOverlay.
     */
    private var bitmapCenterX = 0f
    private var bitmapCenterY = 0f
    /**
     * True from the start to the end of a zoom animation. onDraw passes it to updateView and uses
     * it to hide overlays during zoom when bit 32 is off.
     */
    private var isZoomAnimating = false

    /**
     * Last overlay added for each position hint. An overlay added without a hint is inserted below
     * the remembered TOPMOST one.
     */
    private val poshint2overlay by lazy { HashMap<MapView.OverlayLayer, MapOverlay2>() }
    private val touchCallback = TouchCallback()
    /**
     * Storage reused by tileMatrixInverse.
     */
    private val tileMatrixInverseValue = Matrix()

    private val marginPx: Int
    private val paddingPx: Int
    private val matrixUtils = MatrixUtils()
    /**
     * Measures the animated pan's distance and places its intermediate centers.
     */
    private val geodesics by lazy { Geodesic.VincentyGeodesic() }

    private var zoomAnimationRunning = false

    var drawingSpeed: Long = 0
        private set

    /**
     * Returned by isDrawing and handed to the setOfflineMode of each new provider.
     */
    private var offlineMode = false

    init {
        for (i in tileCorners.indices) {
            tileCorners[i] = FloatPoint()
        }
        val res = ctx.resources
        marginPx = res.getDimensionPixelSize(DimenRes.margin)
        paddingPx = res.getDimensionPixelSize(DimenRes.padding)
    }

    /**
     * Inverts tileMatrix into one reused matrix on each access, so a caller must use the result
     * before the next access. If tileMatrix cannot be inverted, Matrix.invert leaves the previous
     * contents in place.
     */
    private val tileMatrixInverse: Matrix
        get() {
            tileMatrix.invert(tileMatrixInverseValue)
            return tileMatrixInverseValue
        }

    /**
     * Turns a compass heading into mapRotation and rebuilds tileMatrix. Without animation the
     * change is immediate, and onRotate fires only when notifyCallback is set. With animation a
     * 350 ms animator rotates the matrix frame by frame; notifyCallback is not consulted there,
     * and onRotate always fires from the end listener.
     */
    private fun applyHeading(heading: Float, animated: Boolean, notifyCallback: Boolean) {
        if (!animated) {
            mapRotation = headingToRotation(heading)
            synchronized(tileMatrix) {
                val mapScale = baseScale * overZoomFactor
                tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
            if (notifyCallback) {
                callback?.onRotate(heading)
            }
        } else {
            val rotation = headingToRotation(heading)
            // rotationRange picks the start and end values of the animation from the current and
            // target rotations.
            rotationRange.shortestSegment(mapRotation, rotation, rotationAnimValues)
            val animator = ValueAnimator.ofFloat(rotationAnimValues[0], rotationAnimValues[1])
            animator.duration = 350L
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Recomputes the exact target from heading, so the stored rotation does not
                    // depend on the value of the last frame.
                    mapRotation = headingToRotation(heading)
                    synchronized(tileMatrix) {
                        val mapScale = baseScale * overZoomFactor
                        tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                    callback?.onRotate(heading)
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            animator.addUpdateListener { animation ->
                val animRotation = rotationRange.wrap(animation.animatedValue as Float)
                synchronized(tileMatrix) {
                    val mapScale = baseScale * overZoomFactor
                    tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
                    tileMatrix.postRotate(animRotation, centerX, centerY)
                }
                invalidate()
                mapRotation = animRotation
            }
            animator.start()
        }
    }

    /**
     * Animates tileMatrix toward the zoomed target for 350 ms, then sets the new level and center.
     * Example: with the view center at (540, 960), a tap at (300, 400) and scale 2, the target is
     * the current matrix translated by (240, 560) and scaled by 2 about (540, 960), so the tapped
     * spot grows into the center. At the end tileMatrix is rebuilt from baseScale and mapRotation,
     * because tiles of the new level already carry the factor of 2 in their pixel size.
     */
    private fun startZoomAnimation(scale: Float, newZoomLevel: Int, zoomPoint: FloatPoint, newCenter: GeoPoint?) {
        // Set before the animator starts. onAnimationStart then marks isZoomAnimating.
        zoomAnimPending = true
        val dx = centerX - zoomPoint.x
        val dy = centerY - zoomPoint.y
        val animator = ValueAnimator.ofFloat(0f, 1f)
        zoomAnimDstMatrix.reset()
        synchronized(tileMatrix) {
            zoomAnimDstMatrix.set(tileMatrix)
        }
        zoomAnimDstMatrix.postTranslate(dx, dy)
        zoomAnimDstMatrix.postScale(scale, scale, centerX, centerY)
        // matrixInterpolation receives both the start and the target matrix. Each frame asks it
        // for the values at the current fraction.
        matrixInterpolation.initMatrices(tileMatrix, zoomAnimDstMatrix)
        animator.duration = 350L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // A null center means the zoom was around the view center, so the current center
                // stays.
                if (newCenter != null) {
                    centerLat = newCenter.latitude
                    centerLon = newCenter.longitude
                }
                isZoomAnimating = false
                zoomAnimPending = isZoomAnimating
                zoomLevel = newZoomLevel
                synchronized(tileMatrix) {
                    tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }
                invalidate()
                zoomAnimationRunning = false
                callback?.onZoomChanged(zoomLevel)
            }

            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {
                isZoomAnimating = true
                zoomAnimationRunning = true
            }
        })
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedValue as Float
            matrixInterpolation.interpolate(fraction, matrixValues)
            synchronized(tileMatrix) {
                tileMatrix.setValues(matrixValues)
            }
            invalidate()
        }
        animator.start()
        zoomAnimator = animator
    }

    /**
     * Left edge of tile tx in unscaled view pixels: its planet pixel position plus the layer's
     * pixel offset, minus the planet pixel at the view's left edge. Example: with tileSize 256,
     * offset 0, centerPixel.x 2700 and centerX 540, tile 10 starts at 2560 - 2160 = 400.
     * centerPixel must already hold the value for the current zoom.
     */
    private fun tileScreenX(tx: Long): Double {
        val offset = mapLayer?.getPixelOffsetX(zoomLevel) ?: 0
        return tx * tileSize + offset - (centerPixel.x - centerX)
    }

    private fun tileScreenY(ty: Long): Double {
        val offset = mapLayer?.getPixelOffsetY(zoomLevel) ?: 0
        return ty * tileSize + offset - (centerPixel.y - centerY)
    }

    /**
     * Switches to an integer zoom level, with or without animation. When a zoom point is given,
     * the geo point under it becomes the new center. Levels outside the layer's range return
     * false, and an unchanged level also returns false without side effects.
     */
    private fun zoomTo(zoomLevelToSet: Int, zoomPoint: FloatPoint?, showZoomAnimations: Boolean): Boolean {
        val layer = mapLayer ?: return false
        val point = zoomPoint ?: viewCenter
        if (zoomLevelToSet >= layer.minZoomLevel && zoomLevelToSet <= layer.maxZoomLevel) {
            val newZoom = max(0, min(layer.maxZoomLevel, zoomLevelToSet))
            val changed = newZoom != zoomLevel
            if (changed) {
                val now = System.currentTimeMillis()
                val elapsed = now - lastZoomTime
                lastZoomTime = now
                // The new center is read at the zoom point before the matrix changes. With no zoom
                // point it stays null and the center is kept.
                val newCenter = if (zoomPoint != null) screenToLatLon(point.x, point.y, zoomGeoPoint) else null
                val animator = zoomAnimator
                val animRunning = animator != null && animator.isRunning
                // Animates only when animations are wanted, none is running, and at least 350 ms
                // have passed since the previous level change. Example: zooming from 5 to 6 scales
                // the animation by 2^1 = 2; zooming from 5 to 4 scales it by 0.5.
                if (showZoomAnimations && !animRunning && elapsed >= 350L) {
                    startZoomAnimation(2.0.pow(newZoom - zoomLevel).toFloat(), newZoom, point, newCenter)
                } else {
                    if (animRunning) {
                        // Cancelling also runs the animator's end listener, which applies that
                        // animation's own center and level before the lines below apply this
                        // call's values.
                        animator?.cancel()
                        synchronized(tileMatrix) {
                            tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                            tileMatrix.postRotate(mapRotation, centerX, centerY)
                        }
                    }
                    if (newCenter != null) {
                        centerLat = newCenter.latitude
                        centerLon = newCenter.longitude
                    }
                    zoomLevel = newZoom
                    invalidate()
                    callback?.onZoomChanged(zoomLevelToSet)
                }
            }
            return changed
        }
        return false
    }

    // converts the projected bounds into a lat/lon bounding box
    private fun projBoundsToBBox(rect: DoubleRect, bbox: BoundingBox) {
        // Each projected corner is converted in turn and folded into a running minimum and
        // maximum, so the box encloses all four converted corners.
        proj.projectedToLonLat(rect.minX, rect.maxY, tmpDoublePoint, false)
        val x0 = tmpDoublePoint.x
        val x1 = tmpDoublePoint.x
        val y0 = tmpDoublePoint.y
        val y1 = tmpDoublePoint.y
        proj.projectedToLonLat(rect.maxX, rect.maxY, tmpDoublePoint, false)
        val minX = min(x0, tmpDoublePoint.x)
        val maxX = max(x1, tmpDoublePoint.x)
        val minY = min(y0, tmpDoublePoint.y)
        val maxY = max(y1, tmpDoublePoint.y)
        proj.projectedToLonLat(rect.minX, rect.minY, tmpDoublePoint, false)
        val minX2 = min(minX, tmpDoublePoint.x)
        val maxX2 = max(maxX, tmpDoublePoint.x)
        val minY2 = min(minY, tmpDoublePoint.y)
        val maxY2 = max(maxY, tmpDoublePoint.y)
        proj.projectedToLonLat(rect.maxX, rect.minY, tmpDoublePoint, false)
        val west = min(minX2, tmpDoublePoint.x)
        val east = max(maxX2, tmpDoublePoint.x)
        val south = min(minY2, tmpDoublePoint.y)
        // The arguments are passed as north, east, south and west, in that order.
        bbox.setBounds(max(maxY2, tmpDoublePoint.y), east, south, west)
    }

    // projected bounds of the (possibly rotated) view
    private fun computeProjBounds(rect: DoubleRect) {
        // Each view corner goes through screenToProj, which undoes rotation and scale. The
        // rectangle is therefore the axis-aligned hull of the rotated view in projected units.
        screenToProj(0f, 0f, tmpDoublePoint)
        rect.minX = tmpDoublePoint.x
        rect.maxY = tmpDoublePoint.y
        rect.maxX = tmpDoublePoint.x
        rect.minY = tmpDoublePoint.y
        screenToProj(viewWidth, 0f, tmpDoublePoint)
        rect.minX = min(rect.minX, tmpDoublePoint.x)
        rect.maxY = max(rect.maxY, tmpDoublePoint.y)
        rect.minY = min(rect.minY, tmpDoublePoint.y)
        rect.maxX = max(rect.maxX, tmpDoublePoint.x)
        screenToProj(0f, viewHeight, tmpDoublePoint)
        rect.minX = min(rect.minX, tmpDoublePoint.x)
        rect.maxY = max(rect.maxY, tmpDoublePoint.y)
        rect.minY = min(rect.minY, tmpDoublePoint.y)
        rect.maxX = max(rect.maxX, tmpDoublePoint.x)
        screenToProj(viewWidth, viewHeight, tmpDoublePoint)
        rect.minX = min(rect.minX, tmpDoublePoint.x)
        rect.maxY = max(rect.maxY, tmpDoublePoint.y)
        rect.minY = min(rect.minY, tmpDoublePoint.y)
        rect.maxX = max(rect.maxX, tmpDoublePoint.x)
        // Marks a view that extends past the projection's west or east edge, for example across
        // the date line at low zoom.
        overWrappingLon = rect.minX < proj.bounds.west || rect.maxX > proj.bounds.east
    }

    /**
     * Example: clearing 8 from 25 gives 17.
     */
    private fun clearFlag(bitset: Int, n: Int): Int {
        return bitset and n.inv()
    }

    /**
     * Draws tiles and overlays into any canvas with a matrix chosen by the caller, and
     * drawBitmapOverlay uses it. The tile range comes from visibleBBox as onDraw last filled it,
     * so it follows the most recent on-screen frame. isTileVisible still tests against tileMatrix,
     * while tile positions use the passed matrix. Overlays draw with target Spot, and a north
     * arrow is added on a rotated map unless its class is excluded.
     */
    private fun drawMap(canvas: Canvas, matrix: Matrix, excludedOverlays: List<Class<*>>?) {
        val drawer = tileDrawer ?: return
        val layer = mapLayer
        if (layer != null) {
            proj.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, centerPixel)
            proj.pixelToTile(centerPixel.x, centerPixel.y, zoomLevel, tileSize, centerTile)
            computeVisibleBoundingBox(tmpBBox)
            val nw = tmpBBox.getNorthWest(geoPointNW)
            val se = tmpBBox.getSouthEast(geoPointNE)
            proj.lonLatToTileIndex(nw.longitude, nw.latitude, zoomLevel, tileSize, tmpTilePoint, false)
            val minTileX = floor(tmpTilePoint.x.toDouble()).toLong()
            val minTileY = floor(tmpTilePoint.y.toDouble()).toLong()
            proj.lonLatToTileIndex(se.longitude, se.latitude, zoomLevel, tileSize, tmpTilePoint, false)
            val maxTileX = ceil(tmpTilePoint.x.toDouble()).toLong()
            val maxTileY = ceil(tmpTilePoint.y.toDouble()).toLong()
            val offsetX = layer.getPixelOffsetX(zoomLevel)
            val offsetY = layer.getPixelOffsetY(zoomLevel)
            // A positive pixel offset shifts tiles right or down, so the tile before the first
            // index may still reach into view. Index 0 is never stepped below.
            val startTileX = if (offsetX > 0 && minTileX > 0L) minTileX - 1L else minTileX
            val startTileY = if (offsetY > 0 && minTileY > 0L) minTileY - 1L else minTileY
            val zoom = zoomLevel
            // Passes true as the last argument, where onDraw passes isZoomAnimating.
            drawer.updateView(centerTile.x, centerTile.y, zoom, true)
            for (ty in startTileY..maxTileY) {
                for (tx in startTileX..maxTileX) {
                    if (isTileVisible(tx, ty)) {
                        val left = tileScreenX(tx)
                        val top = tileScreenY(ty)
                        val m = tileDrawMatrix
                        m.reset()
                        m.setTranslate(left.toFloat(), top.toFloat())
                        m.postConcat(matrix)
                        drawer.requestTile(tileDrawMatrix, tx, ty, zoom)
                    }
                }
            }
            drawer.draw(appContext, canvas, paint, zoom)
            synchronized(mapOverlayList) {
                for (overlay in mapOverlayList) {
                    overlay.draw(canvas, this, MapOverlay2.DrawTarget.Spot, matrix)
                }
            }
            synchronized(viewOverlayList) {
                for (overlay in viewOverlayList) {
                    overlay.draw(canvas, this, MapOverlay2.DrawTarget.Spot, matrix)
                }
            }
            val northArrowExcluded = excludedOverlays != null && excludedOverlays.contains(NorthArrowOverlay::class.java)
            if (mapRotation != 0f && !northArrowExcluded) {
                // A new NorthArrowOverlay is created on each call.
                NorthArrowOverlay(context).draw(canvas, this, MapOverlay2.DrawTarget.Spot, matrix)
            }
        }
    }

    /**
     * Turns a screen point into projected coordinates. The inverse of tileMatrix removes rotation
     * and scale, the planet pixel of the view's top-left corner is added, and the projection
     * converts that planet pixel into projected units at the current zoom.
     */
    private fun screenToProj(x: Float, y: Float, reuse: DoublePoint): DoublePoint {
        tmpPoint[0] = x
        tmpPoint[1] = y
        mapToTileCoords(tmpPoint)
        proj.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, tmpDoublePoint)
        val originX = tmpDoublePoint.x - centerX
        val originY = tmpDoublePoint.y - centerY
        tmpDoublePoint.set(originX + tmpPoint[0], originY + tmpPoint[1])
        Logger.debug("pixel $tmpDoublePoint")
        proj.pixelToProjected(tmpDoublePoint.x, tmpDoublePoint.y, zoomLevel, tileSize, reuse)
        return reuse
    }

    // returns the view edge (8 top, 4 bottom, 1 left, 2 right) intersected by the line, or -1
    private fun intersectViewEdge(excludeDir: Int, p0: FloatPoint, p1: FloatPoint, reuse: FloatPoint): Int {
        // Edges are tried in the order top, bottom, left, right, and the first one for which
        // planeGeometry reports an intersection wins. excludeDir skips one edge so a second call
        // can find another; passing 0 skips none.
        if (excludeDir != 8) {
            edgeStart.set(0f, 0f)
            edgeEnd.set(viewWidth, 0f)
            if (planeGeometry.intersection(edgeStart, edgeEnd, p0, p1, false, reuse)) {
                return 8
            }
        }
        if (excludeDir != 4) {
            edgeStart.set(0f, height.toFloat())
            edgeEnd.set(viewWidth, viewHeight)
            if (planeGeometry.intersection(edgeStart, edgeEnd, p0, p1, false, reuse)) {
                return 4
            }
        }
        if (excludeDir != 1) {
            edgeStart.set(0f, 0f)
            edgeEnd.set(0f, viewHeight)
            if (planeGeometry.intersection(edgeStart, edgeEnd, p0, p1, false, reuse)) {
                return 1
            }
        }
        if (excludeDir != 2) {
            edgeStart.set(viewWidth, 0f)
            edgeEnd.set(viewWidth, viewHeight)
            if (planeGeometry.intersection(edgeStart, edgeEnd, p0, p1, false, reuse)) {
                return 2
            }
        }
        return -1
    }

    /**
     * Tiles per axis at a zoom, which is 2^z, e.g. 1024 at zoom 10. The Int conversion limits this
     * to zooms whose count fits in an Int.
     */
    private fun tilesAtZoom(zoomLevel: Int): Int {
        return 2.0.pow(zoomLevel).toInt()
    }

    /**
     * Turns a compass heading into the map's counter-rotation: heading 90 gives rotation 270, and
     * heading 0 gives 0. Kotlin's % keeps the sign, so a heading of 400 gives -40.
     */
    private fun headingToRotation(heading: Float): Float {
        return (360f - heading) % 360
    }

    /**
     * Builds the provider, renderer and touch detectors once init has run and the view has a size.
     * Both init and onSizeChanged call it, so whichever comes last does the work, and each later
     * size change rebuilds everything. Example: a 1080 x 1920 view with 256-pixel tiles first gets
     * 1920 / 2048 = 0 at z = 3, so uniqueTileZoomLevel is 3. The cache holds (1080 / 256 + 2) *
     * (1920 / 256 + 2) = 6 * 9 = 54 tiles.
     */
    @Synchronized
    private fun initTileProvider() {
        if (initialized && width > 0 && height > 0) {
            val maxSide = max(width, height)
            for (z in 0 until 20) {
                val tiles = tilesAtZoom(z)
                // This is integer division, so the test passes once the world at zoom z is wider
                // than the longer view side.
                if (maxSide / (tiles * tileSize) < 1) {
                    uniqueTileZoomLevel = z
                    Logger.debug("uniqueTileLevel: $uniqueTileZoomLevel")
                    break
                }
            }
            val cacheSize = ((floor((width / tileSize).toDouble()) + 2) * (floor((height / tileSize).toDouble()) + 2)).toInt()
            // The old provider's cache is cleared before the provider is replaced.
            mapTileProvider?.clearCache()
            val config = DefaultMapTileProvider.TileProviderConfig(context, cacheSize, fileRoot!!, cacheDir!!, this)
            val provider = DefaultMapTileProvider(config)
            provider.setOfflineMode(isDrawing())
            touchHandler = TouchGestureDetector(context, touchCallback, width, height)
            rotateHandler = TwoFingerGestureDetector(context, touchCallback)
            val drawer = TileOverlayRenderer(provider, cacheSize, cacheTileBitmaps)
            mapLayer?.let { drawer.setMapLayer(it) }
            drawer.setOverlayLayer(overlayLayer)
            tileDrawer = drawer
            mapTileProvider = provider
            // The notification needs a callback. Without one readyNotified stays false, and a
            // later rebuild tries again.
            if (!readyNotified) {
                val cb = callback
                if (cb != null) {
                    cb.onViewReady()
                    readyNotified = true
                }
            }
        }
    }

    /**
     * Turns a point in unscaled view pixels into latitude/longitude by adding the planet pixel of
     * the view's top-left corner. It returns null until the view has a size. Example: with
     * centerPixel (2700, 1700), view center (540, 960) and point (100, 200), the planet pixel is
     * (2260, 940).
     */
    private fun pixelToGeo(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
        if (viewWidth > 0f && viewHeight > 0f) {
            proj.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, tmpDoublePoint)
            val originX = tmpDoublePoint.x - centerX
            val originY = tmpDoublePoint.y - centerY
            tmpDoublePoint.set(originX + x, originY + y)
            Logger.debug("pixel $tmpDoublePoint")
            proj.pixelToLonLat(tmpDoublePoint.x, tmpDoublePoint.y, zoomLevel, tileSize, tmpDoublePoint)
            // pixelToLonLat gives longitude in x and latitude in y, hence the swap into set(lat,
            // lon).
            reuse.set(tmpDoublePoint.y, tmpDoublePoint.x)
            return reuse
        }
        return null
    }

    /**
     * Inverse of pixelToGeo: the point's planet pixel minus the planet pixel at the view's
     * top-left corner. It returns null until the view has a size. The result is in unscaled view
     * pixels, so tileMatrix is not yet applied.
     */
    private fun geoToPixel(lat: Double, lon: Double, out: FloatPoint): FloatPoint? {
        if (viewWidth > 0f && viewHeight > 0f) {
            proj.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, tmpDoublePoint)
            val originX = tmpDoublePoint.x - centerX
            val originY = tmpDoublePoint.y - centerY
            proj.lonLatToPixel(lon, lat, zoomLevel, tileSize, tmpDoublePoint)
            out.x = (tmpDoublePoint.x - originX).toFloat()
            out.y = (tmpDoublePoint.y - originY).toFloat()
            // use the world copy across the date line if it is closer to the view
            if (out.x < viewRect.left) {
                // Example at zoom 2 with 256-pixel tiles: the world is 1024 pixels wide, so x =
                // -900 becomes 124, which is closer to the left edge at 0.
                val worldWidth = (tilesAtZoom(zoomLevel) * tileSize).toDouble()
                val distance = abs(out.x - viewRect.left).toDouble()
                val wrappedX = out.x + worldWidth
                if (abs(wrappedX - viewRect.left) < distance) {
                    out.x = wrappedX.toFloat()
                }
            } else if (out.x > viewRect.right) {
                val worldWidth = (tilesAtZoom(zoomLevel) * tileSize).toDouble()
                val distance = abs(out.x - viewRect.right).toDouble()
                val wrappedX = out.x - worldWidth
                if (abs(wrappedX - viewRect.right) < distance) {
                    out.x = wrappedX.toFloat()
                }
            }
            return out
        }
        return null
    }

    /**
     * Example: hasFlag(24, 8) is true and hasFlag(24, 1) is false.
     */
    private fun hasFlag(bitset: Int, n: Int): Boolean {
        return (bitset and n) > 0
    }

    // no overlay is handed to the tile drawer
    private fun isDrawnOverlay(overlay: MapOverlay2): Boolean {
        overlay.getRenderState()
        return false
    }

    /**
     * The center tile always counts as visible. For any other tile, the corners are put through
     * tileMatrix and sorted by distance from the view center, and the tile counts as visible if the
     * edge between the first two sorted corners touches the view.
     */
    private fun isTileVisible(tx: Long, ty: Long): Boolean {
        if (tx == centerTile.x && ty == centerTile.y) {
            return true
        }
        val left = tileScreenX(tx)
        val top = tileScreenY(ty)
        val size = tileSize
        tileCorners[0].set(left.toFloat(), top.toFloat())
        tileCorners[1].set((size + left).toFloat(), top.toFloat())
        tileCorners[2].set((size + left).toFloat(), (size + top).toFloat())
        tileCorners[3].set(left.toFloat(), (size + top).toFloat())
        tmpCenterPoint.set(centerX, centerY)
        for (i in 0 until 4) {
            // Corners are mapped in place through tileMatrix, so the test uses the tile's actual
            // on-screen position, rotation included.
            mapPoint(tileCorners[i])
        }
        planeGeometry.sortByDistance(tileCorners, tmpCenterPoint)
        var visible = true
        if (!viewRect.contains(tileCorners[0].x, tileCorners[0].y) && !viewRect.contains(tileCorners[1].x, tileCorners[1].y)) {
            visible = planeGeometry.intersects(tileCorners[0], tileCorners[1], viewRect)
        }
        return visible
    }

    /**
     * Undoes tileMatrix in place, turning screen points into unscaled, unrotated view pixels.
     */
    private fun mapToTileCoords(points: FloatArray) {
        tileMatrixInverse.mapPoints(points)
    }

    /**
     * Applies tileMatrix to p in place and returns the same object.
     */
    private fun mapPoint(p: FloatPoint): FloatPoint {
        tmpPoint[0] = p.x
        tmpPoint[1] = p.y
        tileMatrix.mapPoints(tmpPoint)
        p.x = tmpPoint[0]
        p.y = tmpPoint[1]
        return p
    }

    /**
     * Uses the same formula as headingToRotation, so within 0 to 360 each undoes the other:
     * rotation 45 gives heading 315, and 315 gives back 45.
     */
    private fun rotationToHeading(rotation: Float): Float {
        return (360f - rotation) % 360f
    }

    private fun setFlag(bitset: Int, n: Int): Int {
        return bitset or n
    }

    /**
     * Copies the box that onDraw last computed.
     */
    override fun computeVisibleBoundingBox(reuse: BoundingBox): BoundingBox {
        reuse.setFrom(visibleBBox)
        return reuse
    }

    /**
     * Adds to viewOverlayList, which is drawn after mapOverlayList, so the overlay lands above all
     * map overlays.
     */
    override fun addMapOverlay(overlay: MapOverlay2) {
        synchronized(viewOverlayList) {
            viewOverlayList.add(overlay)
        }
    }

    override fun isDrawing(): Boolean = offlineMode

    /**
     * TOPMOST overlays are appended and GROUND overlays go to index 0. Either is remembered for
     * its hint, and a later one replaces an earlier one. Without a hint the overlay goes just
     * below the remembered TOPMOST overlay, or to the end if there is none. Example: [G, A, T]
     * with T remembered as TOPMOST becomes [G, A, X, T] for a new overlay X.
     */
    override fun addOverlayAt(overlay: MapOverlay2, positionHint: MapView.OverlayLayer?) {
        synchronized(mapOverlayList) {
            if (positionHint != null) {
                poshint2overlay[positionHint] = overlay
                when (positionHint) {
                    MapView.OverlayLayer.TOPMOST -> mapOverlayList.add(overlay)
                    MapView.OverlayLayer.GROUND -> mapOverlayList.add(0, overlay)
                }
            } else {
                // insert below the lowest overlay that has to stay on top
                var topmostIndex = Int.MAX_VALUE
                if (poshint2overlay.isNotEmpty()) {
                    for ((key, value) in poshint2overlay.entries) {
                        if (key == MapView.OverlayLayer.TOPMOST) {
                            val index = mapOverlayList.indexOf(value)
                            if (index < topmostIndex) {
                                topmostIndex = index
                            }
                        }
                    }
                }
                // indexOf gives -1 once the remembered TOPMOST overlay has been removed, and the
                // overlay is then appended.
                if (topmostIndex < 0 || topmostIndex == Int.MAX_VALUE) {
                    mapOverlayList.add(overlay)
                } else {
                    mapOverlayList.add(topmostIndex, overlay)
                }
            }
        }
        if (isDrawnOverlay(overlay)) {
            tileDrawer?.addOverlay(overlay)
        }
    }

    /**
     * Pauses and releases the tile provider, drops the renderer's tiles and resets the base layer.
     */
    fun dispose() {
        mapTileProvider?.let {
            it.pauseLoading()
            it.release()
        }
        tileDrawer?.releaseTiles()
        mapLayer?.onReset()
    }

    /**
     * Status 1 for a tile at the current zoom posts a redraw, and postInvalidate works from any
     * thread. Status 3 at the current zoom asks the provider for the tile again. Tiles of any
     * other zoom are ignored.
     */
    override fun onViewChanged(status: Int, tile: TileCacheEntry) {
        if (status != 1) {
            if (status == 3 && tile.zoom == zoomLevel) {
                mapTileProvider?.getTile(appContext, tile)
            }
        } else if (tile.zoom == zoomLevel) {
            postInvalidate()
        }
    }

    override fun isInitialized(): Boolean = initialized

    override fun isMapReady(): Boolean {
        return touchCallback.isGestureActive() || zoomAnimationRunning
    }

    /**
     * At the layer's max zoom, over-zoom adds up to three steps of 1.71x by scaling tileMatrix
     * instead of loading new tiles. Below max zoom, or once step 3 is reached, it falls through to
     * zoomTo, which returns false past the max level.
     */
    fun zoomIn(zoomPoint: FloatPoint?): Boolean {
        if (mapLayer == null) {
            return false
        }
        if (overZoomEnabled) {
            val layer = mapLayer!!
            if (zoomLevel >= layer.maxZoomLevel) {
                val step = overZoomStep
                if (step < 3) {
                    overZoomStep = step + 1
                    // Example: step 2 gives 1.71^2, about 2.92.
                    overZoomFactor = 1.71.pow(overZoomStep).toFloat()
                    synchronized(tileMatrix) {
                        val mapScale = baseScale * overZoomFactor
                        tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                    invalidate()
                    callback?.onScale(overZoomFactor)
                    return true
                }
            }
        }
        return zoomTo(zoomLevel + 1, zoomPoint, showZoomAnimation)
    }

    /**
     * Unwinds over-zoom steps one at a time before any level change. The floor that canZoomOut
     * checks is not applied here; zoomTo checks only the layer's minZoomLevel.
     */
    fun zoomOut(zoomPoint: FloatPoint?): Boolean {
        if (overZoomEnabled) {
            var step = overZoomStep
            if (step > 0) {
                step--
                overZoomStep = step
                overZoomFactor = 1.71.pow(step).toFloat()
                synchronized(tileMatrix) {
                    val mapScale = baseScale * overZoomFactor
                    tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }
                invalidate()
                callback?.onScale(overZoomFactor)
                return true
            }
        }
        return zoomTo(zoomLevel - 1, zoomPoint, showZoomAnimation)
    }

    /**
     * Matches zoomIn: true below max zoom, or at max zoom with over-zoom on and fewer than 3
     * steps.
     */
    fun canZoomIn(): Boolean {
        val layer = mapLayer ?: return false
        return zoomLevel < layer.maxZoomLevel || overZoomEnabled && zoomLevel == layer.maxZoomLevel && overZoomStep < 3
    }

    /**
     * Example: with uniqueTileZoomLevel 3 and minZoomLevel 0 the floor is 2. Zooming out is then
     * allowed while the level is above 2 or an over-zoom step remains.
     */
    fun canZoomOut(): Boolean {
        val layer = mapLayer ?: return false
        return overZoomStep > 0 || zoomLevel > max(max(0, uniqueTileZoomLevel - 1), layer.minZoomLevel)
    }

    /**
     * Sets the level at once, without animation and without moving the center, and drops any
     * over-zoom. Levels out of range or equal to the current one return false.
     */
    override fun applyZoomLevel(zoomLevel: Int): Boolean {
        val layer = mapLayer ?: return false
        if (zoomLevel >= layer.minZoomLevel && zoomLevel <= layer.maxZoomLevel && zoomLevel != this.zoomLevel) {
            this.zoomLevel = zoomLevel
            if (overZoomStep > 0) {
                overZoomStep = 0
                overZoomFactor = 1f
            }
            postInvalidate()
            callback?.onZoomChanged(zoomLevel)
            return true
        }
        return false
    }

    fun freeMemory() {
        System.gc()
    }

    /**
     * Looks in mapOverlayList first and in viewOverlayList only if the overlay is not found there.
     * The result says whether either list removed it.
     */
    override fun removeMapOverlayIfPresent(overlay: MapOverlay2): Boolean {
        return if (mapOverlayList.contains(overlay)) {
            mapOverlayList.remove(overlay)
            if (isDrawnOverlay(overlay)) {
                tileDrawer?.removeOverlay(overlay)
            }
            true
        } else {
            viewOverlayList.remove(overlay)
        }
    }

    // highest zoom level at which the view covers the given extent in meters, or -1
    fun getZoomLevelToFit(widthMeters: Float, heightMeters: Float): Int {
        val layer = mapLayer ?: return -1
        val minZoom = layer.minZoomLevel
        // Scans from the most detailed level down and stops at the first level where both the
        // view's width and its height in meters strictly exceed the request. Example: a 1080 px
        // width at 2 m per pixel spans 2160 m, too little for 3000 m; at 4 m per pixel it spans
        // 4320 m, and that level is returned.
        for (z in layer.maxZoomLevel downTo minZoom) {
            val metersPerPixel = proj.metersPerPixel(centerLon, centerLat, z, overZoomFactor * baseScale, tileSize)
            if (width * metersPerPixel > widthMeters && metersPerPixel * height > heightMeters) {
                return z
            }
        }
        return -1
    }

    override fun resume() {
        mapTileProvider?.pauseLoading()
    }

    override fun pause() {
        release()
    }

    /**
     * Latitude is clamped to ±85 degrees and longitude goes through GeoMath.normalizeLongitude.
     * Drag gestures and animated moves both recenter through here. Example: a latitude of 89
     * becomes 85.
     */
    override fun centerOn(lat: Double, lon: Double) {
        centerLat = lat.coerceIn(-85.0, 85.0)
        centerLon = GeoMath.normalizeLongitude(lon)
    }

    /**
     * Each dimension uses the longer of its two opposite edges, because away from the equator the
     * north and south edges of a lat/lon box differ in length.
     */
    override fun getZoomLevelForBox(bbox: BoundingBox): Int {
        val nw = bbox.getNorthWest(geoPointNW)
        val ne = bbox.getNorthEast(geoPointNE)
        val sw = bbox.getSouthWest(geoPointSW)
        val se = bbox.getSouthEast(geoPointSE)
        return getZoomLevelToFit(
            max(geoCalculator.distance(nw, ne), geoCalculator.distance(sw, se)).toFloat(),
            max(geoCalculator.distance(nw, sw), geoCalculator.distance(ne, se)).toFloat()
        )
    }

    /**
     * Takes actual screen coordinates: the inverse tileMatrix removes scale and rotation before
     * pixelToGeo runs. It allocates a GeoPoint when reuse is null and returns null before the view
     * has a size.
     */
    override fun screenToLatLon(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val point = reuse ?: GeoPoint()
        tmpPoint[0] = x
        tmpPoint[1] = y
        mapToTileCoords(tmpPoint)
        return pixelToGeo(tmpPoint[0], tmpPoint[1], point)
    }

    override fun addOverlay(overlay: MapOverlay2) {
        addOverlayAt(overlay, null)
    }

    /**
     * With mapPointsWithCurrentMatrix false the point stays in unscaled view pixels. With true,
     * tileMatrix is applied and the point is in final screen pixels.
     */
    override fun projectLatLon(lat: Double, lon: Double, reuse: FloatPoint, mapPointsWithCurrentMatrix: Boolean): FloatPoint? {
        var point = geoToPixel(lat, lon, reuse)
        if (mapPointsWithCurrentMatrix) {
            point = if (point != null) mapPoint(point) else null
        }
        return point
    }

    /**
     * Bit 1 is tested first, and when it is set the touch handler's state alone decides. Otherwise
     * bit 16 is checked before bit 8, so a combined value answers for the first of these that is
     * set. Example: 24 returns overZoomEnabled, and 9 returns only whether touch handling is on.
     */
    fun isFeatureEnabled(feature: Int): Boolean {
        if (hasFlag(feature, 1)) {
            val handler = touchHandler
            if (handler != null && handler.isEnabled()) {
                return true
            }
        } else {
            if (hasFlag(feature, 16)) {
                return overZoomEnabled
            }
            if (hasFlag(feature, 8)) {
                return rotationEnabled
            }
        }
        return false
    }

    /**
     * Fills reuse with the view's position in its parent, not with its local size.
     */
    override fun invalidateRect(reuse: Rect) {
        reuse.set(left, top, right, bottom)
    }

    override fun locationToScreenPoint(loc: Location, reuse: FloatPoint): FloatPoint? {
        return projectLatLon(loc.latitude, loc.longitude, reuse, true)
    }

    fun isRotationSupported(): Boolean = rotationSupported

    override fun toScreenPoint(gPoint: GeoPosition, reuse: FloatPoint): FloatPoint? {
        return projectLatLon(gPoint.latitude, gPoint.longitude, reuse, true)
    }

    override fun resolveMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLat, centerLon)
        return reuse
    }

    /**
     * Offsets are screen pixels from the view center, so pan(100, 0, ...) centers on what is drawn
     * 100 px right of center. screenToLatLon accounts for rotation.
     */
    fun pan(offX: Float, offY: Float, animated: Boolean): Boolean {
        val target = GeoPoint()
        screenToLatLon(centerX + offX, centerY + offY, target)
        moveMap(target.latitude, target.longitude, 0f, 0f, animated)
        return true
    }

    /**
     * Renders the map into bmp with the screen's scale and rotation, then translates it so that
     * screen point (centerPixelX, centerPixelY) lands on the bitmap center. Example: a 400 x 300
     * bitmap with point (540, 960) is translated by (-340, -810). It locks on the view instance,
     * the same lock that snapshot holds.
     */
    override fun drawBitmapOverlay(bmp: Bitmap, centerPixelX: Int, centerPixelY: Int, scale: Float, excludedOverlays: List<Class<*>>?) {
        synchronized(this) {
            val canvas = Canvas(bmp)
            bitmapCenterX = bmp.width / 2f
            bitmapCenterY = bmp.height / 2f
            canvas.drawColor(13421772)
            val mapScale = baseScale * overZoomFactor
            val m = tmpMatrix
            m.reset()
            m.setScale(mapScale, mapScale, centerX, centerY)
            m.postRotate(mapRotation, centerX, centerY)
            m.postTranslate(-centerPixelX + bitmapCenterX, -centerPixelY + bitmapCenterY)
            drawMap(canvas, tmpMatrix, excludedOverlays)
        }
    }

    fun setMapCenter(location: Location) {
        centerOn(location.latitude, location.longitude)
    }

    @Synchronized
    fun snapshot(bmp: Bitmap) {
        drawBitmapOverlay(bmp, centerX.toInt(), centerY.toInt(), 1f, null)
    }

    /**
     * Rebuilds tileMatrix without over-zoom and reports a scale of 1 through onScale.
     */
    fun resetOverZoom() {
        overZoomFactor = 1f
        overZoomStep = 0
        synchronized(tileMatrix) {
            val mapScale = baseScale * overZoomFactor
            tileMatrix.setScale(mapScale, mapScale, centerX, centerY)
            tileMatrix.postRotate(mapRotation, centerX, centerY)
        }
        invalidate()
        callback?.onScale(overZoomFactor)
    }

    override fun clearTileCache() {
        mapTileProvider?.clearCache()
        tileDrawer?.let {
            it.releaseTiles()
            it.flush()
        }
    }

    /**
     * Without animation the center jumps through centerOn. With animation a 350 ms animator runs
     * from 0 to the geodesic distance in meters, and each frame places the center that far along
     * the starting bearing. The end listener then sets the exact target, so no drift from
     * intermediate steps remains.
     */
    override fun moveMap(lat: Double, lon: Double, offX: Float, offY: Float, animated: Boolean): Boolean {
        if (animated) {
            val startPoint = GeoPoint(centerLat, centerLon)
            val endPoint = GeoPoint(lat, lon)
            val distance = geodesics.distance(startPoint, endPoint)
            val bearing = geoCalculator.bearing(startPoint, endPoint)
            val currentPoint = GeoPoint()
            // moves the center along the geodesic from the current to the new center
            val animator = ValueAnimator.ofFloat(0f, distance.toFloat())
            animator.duration = 350L
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    setMapCenter(endPoint)
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            animator.addUpdateListener { animation ->
                val travelled = animation.animatedValue as Float
                // The bearing is fixed once at the start, and each frame measures its distance
                // from startPoint along it.
                geodesics.destination(startPoint, travelled.toDouble(), bearing, currentPoint)
                setMapCenter(currentPoint)
                invalidate()
            }
            animator.start()
        } else {
            centerOn(lat, lon)
        }
        return true
    }

    /**
     * Projects both ends to screen pixels and trims the segment to the view rectangle, writing the
     * result back into reuse0 and reuse1. It returns true when any part is visible. It returns
     * false when both ends lie outside and the segment misses the view; the points then hold the
     * unclipped projections.
     */
    override fun clipSegmentToView(
        lat0: Double,
        lon0: Double,
        lat1: Double,
        lon1: Double,
        reuse0: FloatPoint,
        reuse1: FloatPoint,
        keepOrder: Boolean
    ): Boolean {
        projectLatLon(lat0, lon0, reuse0, true)
        projectLatLon(lat1, lon1, reuse1, true)
        val inside0 = planeGeometry.contains(viewRect, reuse0)
        val inside1 = planeGeometry.contains(viewRect, reuse1)
        if (inside0 && inside1) {
            return true
        }
        if (!inside0 && inside1) {
            // Only the outside end is replaced by the edge crossing, and the inside end stays.
            intersectViewEdge(0, reuse0, reuse1, clipPoint0)
            reuse0.set(clipPoint0)
            return true
        }
        if (inside0 && !inside1) {
            intersectViewEdge(0, reuse0, reuse1, clipPoint1)
            reuse1.set(clipPoint1)
            return true
        }
        if (!inside0 && !inside1 && planeGeometry.intersects(reuse0, reuse1, viewRect)) {
            // The inner call returns the first edge it hits, and the outer call excludes that edge
            // so the second crossing lands on a different one.
            intersectViewEdge(intersectViewEdge(0, reuse0, reuse1, clipPoint0), reuse0, reuse1, clipPoint1)
            if (!keepOrder) {
                reuse0.set(clipPoint0)
                reuse1.set(clipPoint1)
                return true
            }
            val endPoint: FloatPoint
            // With keepOrder, whichever crossing is nearer the original start becomes the new
            // start, so the segment keeps its direction even when the edges were found in the
            // opposite order.
            if (planeGeometry.distance(reuse0, clipPoint0) > planeGeometry.distance(reuse0, clipPoint1)) {
                reuse0.set(clipPoint1)
                endPoint = clipPoint0
            } else {
                reuse0.set(clipPoint0)
                endPoint = clipPoint1
            }
            reuse1.set(endPoint)
            return true
        }
        return false
    }

    fun setDebugOptions(debugOptions: Int): Boolean {
        return false
    }

    /**
     * Must run before the view can draw. It stores the cache root and callback, clamps the start
     * zoom to the layer's range, adopts the layer's projection when its SRID differs, and takes
     * the layer's tile size. initialized is set last, just before initTileProvider, which needs
     * fileRoot and cacheDir.
     */
    override fun init(
        ctx: Context,
        cacheRoot: File,
        tiledMapLayer: TiledMapLayer?,
        callback: TileMapViewCallback,
        lat: Double,
        lon: Double,
        zoomLevel: Int
    ) {
        fileRoot = cacheRoot
        mapLayer = tiledMapLayer
        this.callback = callback
        // Creates a .nomedia file in the cache root so media scanners skip the cached tiles.
        // Failure is only logged.
        try {
            val file = File(fileRoot, ".nomedia")
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: IOException) {
            Logger.logError(e)
        }
        cacheDir = ctx.cacheDir
        if (!clipRoundedCorners) {
            setBackgroundResource(DrawableRes.mapBackground)
        }
        setWillNotDraw(false)
        centerLat = lat
        centerLon = lon
        this.zoomLevel = if (tiledMapLayer != null) {
            max(tiledMapLayer.minZoomLevel, min(tiledMapLayer.maxZoomLevel, zoomLevel))
        } else {
            zoomLevel
        }
        if (tiledMapLayer != null) {
            if (tiledMapLayer.getSrid() != proj.srid) {
                val layerProj = tiledMapLayer.projection
                if (layerProj != null) {
                    proj = layerProj
                }
            }
            tileSize = tiledMapLayer.tileSize
        }
        val detector = GestureDetector(context, GestureListener())
        // Long press is turned off, and single-tap confirmation and double tap go through
        // GestureListener.
        detector.setIsLongpressEnabled(false)
        gestureDetector = detector
        initialized = true
        initTileProvider()
    }

    /**
     * One call may carry several bits, and each recognised bit is applied on its own. Example: 24
     * with enabled false turns off both over-zoom and rotation. Turning over-zoom off resets its
     * step and factor, and turning rotation off returns the map to north at once without calling
     * onRotate.
     */
    fun setFeatureEnabled(feature: Int, enabled: Boolean) {
        val flags = featureFlags
        featureFlags = if (enabled) setFlag(flags, feature) else clearFlag(flags, feature)
        if (hasFlag(feature, 1)) {
            touchHandler?.setEnabled(enabled)
        }
        if (hasFlag(feature, 16)) {
            overZoomEnabled = enabled
            if (!enabled) {
                overZoomStep = 0
                overZoomFactor = 1f
            }
        }
        // Acts only on a real change, so passing false again does not reset the heading a second
        // time.
        if (hasFlag(feature, 8) && rotationEnabled != enabled) {
            rotationEnabled = enabled
            if (!enabled) {
                applyHeading(0f, false, false)
            }
        }
        if (hasFlag(feature, 32)) {
            drawOverlaysWhileZooming = enabled
        }
    }

    override fun release() {
        postInvalidate()
    }

    fun setHeading(heading: Float, animated: Boolean) {
        applyHeading(heading, animated, true)
    }

    override fun setMapCenter(center: GeoPosition) {
        centerOn(center.latitude, center.longitude)
    }

    override fun getHeading(): Float =
        rotationToHeading(mapRotation)

    /**
     * A read-only view of the live list, not a copy.
     */
    override fun getMapOverlays(): List<MapOverlay2> =
        Collections.unmodifiableList(mapOverlayList)

    /**
     * Takes the scale from the live matrix, so it is correct during animations. That scale already
     * includes overZoomFactor, so it is used as is.
     */
    override fun getMetersPerPixel(): Double {
            val scale = matrixUtils.getScale(tileMatrix)
            Logger.debug("zaf: $scale")
            return proj.metersPerPixel(centerLon, centerLat, zoomLevel, scale, tileSize)
        }

    val pendingRequests: Collection<Any>?
        get() = mapTileProvider?.getTileQueue()

    override fun getPendingRequestsCount(): Int =
        mapTileProvider?.getTileCount() ?: 0

    override fun getTiledMapLayer(): TiledMapLayer? =
        mapLayer

    override fun getTiledOverlay(): TiledMapLayer? =
        overlayLayer

    override fun getViewOverlays(): List<MapOverlay2> =
        Collections.unmodifiableList(viewOverlayList)

    /**
     * Example: level 12 on a layer with zoomLevelOffset 2 gives 10.
     */
    override fun getZoomLevelAdjustedToEPSG3857(): Int =
        zoomLevel - (mapLayer?.zoomLevelOffset ?: 0)

    /**
     * Each frame recomputes centerPixel, centerTile, the projected hull of the rotated view and
     * visibleBBox, then turns the hull's corners into a tile range. Each visible tile is requested
     * through the renderer with its own matrix, the renderer draws, and both overlay lists are
     * drawn with tileMatrix. Without a ready layer it draws a translucent white wash and a message
     * instead. Nothing is drawn before init or while drawingDisabled is set.
     */
    override fun onDraw(canvas: Canvas) {
        if (initialized && !drawingDisabled) {
            if (clipRoundedCorners) {
                val path = clipPath
                if (path != null) {
                    canvas.clipPath(path)
                }
            }
            val layer = mapLayer
            if (layer != null && layer.isReady) {
                proj.lonLatToPixel(centerLon, centerLat, zoomLevel, tileSize, centerPixel)
                proj.pixelToTile(centerPixel.x, centerPixel.y, zoomLevel, tileSize, centerTile)
                computeProjBounds(projBounds)
                projBoundsToBBox(projBounds, visibleBBox)
                // minX with maxY is the north-west corner in projected units, and maxX with minY
                // is the south-east corner.
                proj.projToTile(projBounds.minX, projBounds.maxY, zoomLevel, tileSize, tmpTilePoint, false)
                var minTileX = tmpTilePoint.x
                var minTileY = tmpTilePoint.y
                proj.projToTile(projBounds.maxX, projBounds.minY, zoomLevel, tileSize, tmpTilePoint, false)
                val maxTileX = tmpTilePoint.x
                val maxTileY = tmpTilePoint.y
                Logger.debug("proj bounds: $projBounds")
                Logger.debug("vis bbox: $visibleBBox")
                Logger.debug("x: $minTileX - $maxTileX, y: $minTileY - $maxTileY")
                pixelOffsetX = layer.getPixelOffsetX(zoomLevel)
                pixelOffsetY = layer.getPixelOffsetY(zoomLevel)
                if (pixelOffsetX > 0 && minTileX > 0L) {
                    minTileX--
                }
                if (pixelOffsetY > 0 && minTileY > 0L) {
                    minTileY--
                }
                val zoom = zoomLevel
                val drawer = tileDrawer
                if (drawer != null) {
                    // The renderer learns the center tile and whether a zoom animation is running
                    // before any tile is requested.
                    drawer.updateView(centerTile.x, centerTile.y, zoom, isZoomAnimating)
                    Logger.debug("beginDraw: centerTile: $centerTile")
                    for (ty in minTileY..maxTileY) {
                        for (tx in minTileX..maxTileX) {
                            val visible = isTileVisible(tx, ty)
                            Logger.debug("draw Tile $tx, $ty -> $visible")
                            if (visible) {
                                val left = tileScreenX(tx)
                                val top = tileScreenY(ty)
                                tileDrawMatrix.setTranslate(left.toFloat(), top.toFloat())
                                tileDrawMatrix.postConcat(tileMatrix)
                                drawer.requestTile(tileDrawMatrix, tx, ty, zoom)
                            }
                        }
                    }
                    drawer.draw(appContext, canvas, paint, zoom)
                }
                // Overlays are skipped only while a zoom animation runs with bit 32 off.
                var drawOverlays = drawOverlaysWhileZooming
                if (!drawOverlays) {
                    drawOverlays = !isZoomAnimating
                }
                if (drawOverlays) {
                    synchronized(mapOverlayList) {
                        for (overlay in mapOverlayList) {
                            overlay.draw(canvas, this, MapOverlay2.DrawTarget.MapView, tileMatrix)
                        }
                    }
                }
                if (drawOverlays) {
                    synchronized(viewOverlayList) {
                        for (overlay in viewOverlayList) {
                            overlay.draw(canvas, this, MapOverlay2.DrawTarget.MapView, tileMatrix)
                        }
                    }
                }
                return
            }
            canvas.drawARGB(204, 255, 255, 255)
            canvas.drawText(appContext.getString(StringRes.mapNotAvailable), centerX, centerY, textPaint)
        }
    }

    /**
     * Only turns features on, so bits missing from the saved flags leave the current settings
     * untouched. The restored over-zoom factor is stored, but tileMatrix is rebuilt with it only
     * on the next scale or rotation change.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        Logger.debug("ScreenTileMapView: onRestoreInstanceState()")
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)
        featureFlags = state.featureFlags
        overZoomStep = state.overZoomStep
        overZoomFactor = state.overZoomFactor
        if (hasFlag(featureFlags, 1)) {
            touchHandler?.setEnabled(true)
        }
        if (hasFlag(featureFlags, 16)) {
            overZoomEnabled = true
        }
        if (hasFlag(featureFlags, 8)) {
            rotationEnabled = true
        }
    }

    /**
     * Returns null when the superclass has no state, and then nothing of this view is saved.
     */
    override fun onSaveInstanceState(): Parcelable? {
        Logger.debug("ScreenTileMapView: onSaveInstanceState()")
        val superState = super.onSaveInstanceState() ?: return null
        val state = SavedState(superState)
        state.featureFlags = featureFlags
        state.overZoomStep = overZoomStep
        state.overZoomFactor = overZoomFactor
        return state
    }

    /**
     * Updates the size, center and viewRect, then calls initTileProvider, which rebuilds the
     * provider and renderer for the new size. The clip path uses roundedCornersRadius as it is at
     * this moment; the radius setter does not rebuild it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Logger.debug("ScreenTileMapView: onSizeChanged()")
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
        viewCenter.set(centerX, centerY)
        viewRect.right = viewWidth
        viewRect.bottom = viewHeight
        initTileProvider()
        val path = Path()
        val bounds = RectF(0f, 0f, viewWidth, viewHeight)
        val radius = roundedCornersRadius
        path.addRoundRect(bounds, radius, radius, Path.Direction.CW)
        clipPath = path
    }

    /**
     * The callback may consume the event first, then the GestureDetector handles double and single
     * taps. The rotation detector sees every remaining event and its result is ignored, so
     * rotation and drag can run together. Only the touch handler's result is returned, and events
     * it does not handle go to onMapTouchEvent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (callback?.onTouchAt(event.x, event.y) == true) {
            return true
        }
        if (gestureDetector?.onTouchEvent(event) == true) {
            return true
        }
        rotateHandler?.onTouchEvent(event) // two fingers turning: onRotate
        val handled = touchHandler?.onTouchEvent(event) ?: false
        if (!handled) {
            callback?.onMapTouchEvent(event)
        }
        return handled
    }

    override fun setDoDraw(doDraw: Boolean) {
        drawingDisabled = !doDraw
    }

    /**
     * The current provider is updated at once, and offlineMode is handed to providers built later.
     */
    fun setOffline(offline: Boolean) {
        mapTileProvider?.setOfflineMode(offline)
        offlineMode = offline
    }

    fun setRotated(rotated: Boolean) {}

    fun setShowZoomAnimation(showZoomAnimation: Boolean) {
        this.showZoomAnimation = showZoomAnimation
    }

    /**
     * Switches the base layer while drawing is disabled and turns drawing back on in finally, even
     * if a step throws. Setting the same instance again does nothing. Loading is paused and the
     * provider cache cleared before the switch, and any over-zoom is reset at the end.
     */
    @Synchronized
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        val oldLayer = mapLayer
        if (oldLayer != null && oldLayer === tiledMapLayer) {
            return
        }
        try {
            drawingDisabled = true
            mapTileProvider?.let {
                it.pauseLoading()
                it.clearCache()
            }
            oldLayer?.onReset()
            val newTileSize = tiledMapLayer.tileSize
            val oldTileSize = tileSize
            if (newTileSize != oldTileSize && oldTileSize > 0) {
                // keep the map scale when the tile size changes
                val zoomDelta = log2(newTileSize.toDouble() / oldTileSize)
                if (zoomDelta < 0.0) {
                    zoomLevel = min(tiledMapLayer.maxZoomLevel.toDouble(), zoomLevel - zoomDelta).toInt()
                } else if (zoomDelta > 0.0) {
                    zoomLevel = max(tiledMapLayer.minZoomLevel.toDouble(), zoomLevel - zoomDelta).toInt()
                }
                // The tiled overlay is dropped whenever the tile size changes.
                setTiledOverlay(null)
            }
            tileSize = newTileSize
            if (oldLayer != null) {
                // Example: an old offset of 0 and a new offset of 2 move zoom 10 to 12, kept at or
                // above the new min.
                if (tiledMapLayer.zoomLevelOffset != oldLayer.zoomLevelOffset) {
                    val offsetDiff = tiledMapLayer.zoomLevelOffset - oldLayer.zoomLevelOffset
                    val newZoom = zoomLevel + offsetDiff
                    zoomLevel = max(tiledMapLayer.minZoomLevel, newZoom)
                }
                // A different SRID brings in the layer's projection, or Web Mercator when the
                // layer has none. It also drops the tiled overlay and reports the projection to
                // the callback.
                if (oldLayer.getSrid() != tiledMapLayer.getSrid()) {
                    val layerProj = tiledMapLayer.projection
                    proj = layerProj ?: WebMercatorProjection()
                    setTiledOverlay(null)
                    callback?.onTileUpdate(proj)
                }
            }
            mapLayer = tiledMapLayer
            tileDrawer?.setMapLayer(tiledMapLayer)
            if (overZoomStep > 0) {
                resetOverZoom()
            }
        } finally {
            drawingDisabled = false
        }
    }

    /**
     * An overlay whose SRID differs from the base layer's is ignored without notice, and null
     * clears the overlay.
     */
    fun setTiledOverlay(tiledOverlay: TiledMapLayer?) {
        val layer = mapLayer
        if (layer != null && tiledOverlay != null && layer.getSrid() != tiledOverlay.getSrid()) {
            return
        }
        overlayLayer = tiledOverlay
        tileDrawer?.setOverlayLayer(tiledOverlay)
    }

    companion object

    /**
     * Carries featureFlags, overZoomStep and overZoomFactor across recreation. writeToParcel and
     * the parcel constructor must keep the same int, int, float order.
     */
    class SavedState : View.BaseSavedState {
        var featureFlags = 0
        var overZoomStep = 0
        var overZoomFactor = 0f

        private constructor(parcel: Parcel) : super(parcel) {
            featureFlags = parcel.readInt()
            overZoomStep = parcel.readInt()
            // A factor below 1 read from the parcel is raised to 1.
            overZoomFactor = max(1f, parcel.readFloat())
        }

        constructor(superState: Parcelable) : super(superState)

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(featureFlags)
            out.writeInt(overZoomStep)
            out.writeFloat(overZoomFactor)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Receives drag and rotation from the touch and two-finger detectors. gestureActive is true
     * between onDown and onGestureEnd.
     */
    private inner class TouchCallback : gestures.GestureListener {
        private var gestureActive = false

        fun isGestureActive(): Boolean = gestureActive

        override fun onDown() {
            gestureActive = true
        }

        // drags the map: the geo point opposite to the finger movement becomes the new center
        override fun onMove(dx: Float, dy: Float) {
            // Example: dragging right by 50 px centers the map on the point 50 px left of the view
            // center, so the content follows the finger. screenToLatLon undoes rotation, so this
            // also holds on a rotated map.
            if (screenToLatLon(centerX - dx, centerY - dy, gestureGeoPoint) != null) {
                centerOn(gestureGeoPoint.latitude, gestureGeoPoint.longitude)
                invalidate()
            }
        }

        override fun onUp() {}

        override fun onGestureEnd(x: Float, y: Float) {
            gestureActive = false
        }

        /**
         * Example: rotation 30 with angle 15 gives 45, passed on as heading 315. applyHeading
         * turns that back into rotation 45 and calls onRotate.
         */
        override fun onRotate(focusX: Float, focusY: Float, angle: Float): Boolean {
            if (!rotationEnabled) {
                return false
            }
            applyHeading(rotationToHeading(mapRotation + angle), false, true)
            return true
        }
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Zooms in around the tap point only below the layer's max zoom, so a double tap never
         * starts over-zoom.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!tapZoomEnabled) {
                return super.onDoubleTap(e)
            }
            if (mapLayer != null) {
                val layer = mapLayer!!
                if (zoomLevel < layer.maxZoomLevel) {
                    zoomIn(FloatPoint(e.x, e.y))
                    return true
                }
            }
            return false
        }

        override fun onLongPress(e: MotionEvent) {}

        /**
         * Without a callback the default listener's result is returned.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val cb = callback
            return cb?.onSingleTapConfirmed(e) ?: super.onSingleTapConfirmed(e)
        }
    }
}

// the names this file gives the point and logger methods
private fun FloatPoint.set(x: Float, y: Float) = setXY(x, y)

private fun FloatPoint.set(p: FloatPoint) = setFrom(p)

private fun DoublePoint.set(x: Double, y: Double) {
    this.x = x
    this.y = y
}

private fun Logger.debug(msg: String?) = logDebug(msg)

/**
 * segments is passed through unchanged, and both calls in intersectViewEdge pass false.
 */
private fun PlaneGeometry.intersection(p0: FloatPoint, p1: FloatPoint, q0: FloatPoint, q1: FloatPoint, segments: Boolean, reuse: FloatPoint) =
    intersectSegments(p0, p1, q0, q1, segments, reuse)

private fun PlaneGeometry.intersects(p0: FloatPoint, p1: FloatPoint, rect: RectF) = isSegmentVisible(p0, p1, rect)

private fun PlaneGeometry.contains(rect: RectF, p: FloatPoint) = isPointInRect(rect, p)

private fun PlaneGeometry.distance(p0: FloatPoint, p1: FloatPoint) = pointDistance(p0, p1)

private fun GeoCalculator.distance(p0: GeoPosition, p1: GeoPosition) = distanceMeters(p0, p1)

private fun GeoCalculator.bearing(p0: GeoPosition, p1: GeoPosition) = bearingDegrees(p0, p1)

private fun BoundingBox.getNorthWest(reuse: GeoPoint) = fillNorthWest(reuse)

private fun BoundingBox.getNorthEast(reuse: GeoPoint) = fillNorthEast(reuse)

private fun BoundingBox.getSouthWest(reuse: GeoPoint) = fillSouthWest(reuse)

private fun BoundingBox.getSouthEast(reuse: GeoPoint) = fillSouthEast(reuse)

// the projection's names for pixel -> tile and projected -> tile
private fun TileProjection.pixelToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint) = projectedToTile(x, y, zoom, tileSize, reuse)

/**
 * Forwards to lonLatToTile under the name onDraw uses when it passes the projected hull's corners.
 */
private fun TileProjection.projToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean) = lonLatToTile(x, y, zoom, tileSize, reuse, clamp)
