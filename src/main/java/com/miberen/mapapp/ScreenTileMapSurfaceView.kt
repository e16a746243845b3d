/*
 * Draws a tiled map on a SurfaceView from a background thread and converts between screen pixels
 * and latitude/longitude. init stores the cache root, layer, callback, center and a clamped zoom,
 * and then calls updateTiles. surfaceCreated builds the drawing thread, and the first
 * surfaceChanged records the size, rebuilds the tile provider and renderer, and starts that
 * thread. On each frame the thread turns the visible bounding box into an inclusive tile range and
 * asks the renderer for every tile that can be drawn, placed through tileMatrix and overlayMatrix.
 * It then draws the map overlays and the view overlays. The UI-side methods and the thread share
 * the center, zoom, tile size, projection, the two matrices and the two overlay lists, and the
 * lists are only touched under their own monitors.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.geo.DistanceCalculator
import app.geo.Logger
import app.geo.PolylineHelper
import app.overlay.MapOverlay2
import strings.StringRes
import geo2.BoundingBox
import geo2.DoublePoint
import geo2.FloatPoint
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.LongPoint
import projection.TileProjection
import projection.WebMercatorProjection
import gestures.GestureListener
import res.ColorRes
import res.DimenRes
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
 * Holds the map state that UI-side calls change and the inner DrawThread reads on every frame. The
 * init block registers the view as its own surface callback, so the life of the drawing thread
 * follows the surface: it is created in surfaceCreated, started on the first surfaceChanged, and
 * stopped and joined in surfaceDestroyed.
 */
class ScreenTileMapSurfaceView(val ctx: Context, attr: AttributeSet?) :
    SurfaceView(ctx, attr),
    SurfaceHolder.Callback,
    TiledMapView,
    ViewListener,
    GestureListener {

    /**
     * Set only by init. updateTiles dereferences it with !!, which it reaches only after init has
     * set initCalled.
     */
    private var fileRoot: File? = null

    /**
     * Assigned in init before initCalled is set, and updateTiles returns early until initCalled is
     * true, so the lateinit is read only after assignment.
     */
    private lateinit var appCacheDir: File

    /**
     * Receives onViewReady, onZoomChanged, onTileUpdate, onScale and every touch event while
     * gestures are enabled.
     */
    internal var callback: TileMapViewCallback? = null

    private var initialized = false

    /**
     * Surface size in pixels, taken from surfaceChanged. Both stay zero until then, and while
     * either is zero updateTiles returns early and the screen and geo conversions return null.
     */
    internal var width = 0f
    internal var height = 0f

    /**
     * Base scale. It divides pan deltas in onTranslate, scales overlayMatrix about the view
     * center, and is multiplied by overzoomFactor for meters-per-pixel.
     */
    private var mapScale = 1f

    override fun getBaseScale() = mapScale

    /**
     * Only reported back through getMapRotation and getHeading. resetZoom rotates tileMatrix by
     * the View's own rotation property, not by this value.
     */
    private var rotationAngle = 0f

    override fun getMapRotation(): Float {
        return rotationAngle
    }

    fun setMapRotation(newHeading: Float) {
        rotationAngle = newHeading
    }

    override fun getHeading() = normalizeHeading(getMapRotation())

    /**
     * Kotlin's % keeps the sign of the dividend. A rotation of 90 gives 270, 0 gives 360 % 360 =
     * 0, -90 gives 450 % 360 = 90, and 400 gives -40.
     */
    private fun normalizeHeading(rotation: Float): Float {
        return (360f - rotation) % 360f
    }

    fun getFileRoot(): File? = fileRoot

    fun getDrawingSpeed(): Long = drawingSpeed

    /**
     * Switching to a different layer first pauses and clears the old tile loading and resets the
     * old layer. The new layer's tile size, zoom offset and projection are then reconciled with
     * the current zoom.
     */
    override fun setTiledMapLayer(tiledMapLayer: TiledMapLayer) {
        mapLayer?.let {
            if (it !== tiledMapLayer) {
                tileProvider?.pauseLoading()
                tileProvider?.clearCache()
                it.onReset()
            }
        }
        try {
            // The run loop skips frames while this is true, so no frame mixes the old tile size or
            // projection with the new zoom. The finally block clears it even if a step throws.
            doNotDraw = true

            val newTileSize = tiledMapLayer.tileSize
            // Runs only when the tile size actually changes. For example, going from 256 to 512
            // pixel tiles gives log2(2) = 1, so zoom 10 becomes 9, limited by the new layer's
            // minimum zoom.
            if (newTileSize != tileSize && tileSize > 0) {
                // For example, going from 256 to 512 pixel tiles gives log2(2) = 1, so zoom 10
                // becomes 9, limited by the new layer's minimum zoom.
                val sizeChange = log2(newTileSize.toDouble() / tileSize)
                Logger.logMessage("delta: $sizeChange")
                if (sizeChange < 0) {
                    // Here sizeChange is negative, so subtracting it raises the zoom, limited by
                    // the new layer's maximum zoom.
                    zoom = min(tiledMapLayer.maxZoomLevel.toDouble(), getZoomLevel() - sizeChange).toInt()
                }
                if (sizeChange > 0) {
                    zoom = max(tiledMapLayer.minZoomLevel.toDouble(), getZoomLevel() - sizeChange).toInt()
                }
            }
            // Updated only after the zoom step, because the log2 above needs the old size.
            tileSize = newTileSize

            // Skipped when no layer was set before, so the first layer keeps the zoom chosen in
            // init.
            mapLayer?.let { oldLayer ->
                if (tiledMapLayer.zoomLevelOffset != oldLayer.zoomLevelOffset) {
                    // For example, an old offset of 0, a new offset of 2 and zoom 10 give 12. Only
                    // the new minimum zoom bounds the result.
                    val offsetChange = tiledMapLayer.zoomLevelOffset - oldLayer.zoomLevelOffset
                    val newZoomLevel = getZoomLevel() + offsetChange
                    zoom = max(tiledMapLayer.minZoomLevel, newZoomLevel)
                }

                if (oldLayer.getSrid() != tiledMapLayer.getSrid()) {
                    // Falls back to WebMercatorProjection when the layer supplies none. The proj
                    // setter also clears doNotDraw.
                    proj = tiledMapLayer.projection ?: WebMercatorProjection()

                    // The overlay layer is dropped from the view and the renderer whenever the
                    // spatial reference changes, and the callback is then given the new
                    // projection.
                    setTiledOverlay(null)
                    callback?.onTileUpdate(proj)
                }
            }

            // If no renderer exists yet, updateTiles hands the stored layer to the renderer it
            // creates later.
            mapLayer = tiledMapLayer
            tileRenderer?.setMapLayer(tiledMapLayer)

            if (overZoomStep > 0) {
                resetZoom()
            }

        } finally {
            doNotDraw = false
        }
    }

    override fun getTiledMapLayer(): TiledMapLayer? {
        return mapLayer
    }

    /**
     * The stored overlay is also handed to every renderer that updateTiles creates later.
     */
    fun setTiledOverlay(g: TiledMapLayer?) {
        overlayLayer = g
        tileRenderer?.setOverlayLayer(g)
    }

    override fun getTiledOverlay(): TiledMapLayer? {
        return overlayLayer
    }

    fun setRotated(rotated: Boolean) {
    }

    override fun getZoomLevel() = zoom

    /**
     * Returns false when there is no layer, when the level is out of range or when it equals the
     * current zoom. With min 2, max 18 and current 10, a request for 10 or 19 gives false and 12
     * gives true. Clearing overzoom here resets the factor but leaves tileMatrix as it is, while
     * resetZoom rebuilds it.
     */
    override fun applyZoomLevel(zoomLevel: Int): Boolean {
        mapLayer?.let {
            if (zoomLevel < it.minZoomLevel
                || zoomLevel > it.maxZoomLevel
                || zoomLevel == getZoomLevel()
            ) {
                return false
            }
            zoom = zoomLevel
            if (overZoomStep > 0) {
                overZoomStep = 0
                overzoomFactor = 1.0f
            }
            callback?.onZoomChanged(zoomLevel)
            return true
        } ?: return false
    }

    /**
     * For example, zoom 12 with a layer offset of 2 gives 10. With no layer the offset counts as
     * 0.
     */
    override fun getZoomLevelAdjustedToEPSG3857(): Int {
        return getZoomLevel() - (mapLayer?.zoomLevelOffset ?: 0)
    }

    /**
     * Computed in updateTiles as the smallest zoom whose whole world is wider than the longer view
     * side.
     */
    override fun getUniqueTileZoomLevel() = uniqueZoom

    override fun drawBitmapOverlay(
        bmp: Bitmap,
        topLeftTileX: Int,
        topLeftTileY: Int,
        alpha: Float,
        drawOnTop: List<Class<*>>?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    /**
     * Uses the current center, zoom and tile size, with the base scale multiplied by
     * overzoomFactor.
     */
    override fun getMetersPerPixel(): Double =
        proj.metersPerPixel(centerLon, centerLat, getZoomLevel(), getBaseScale() * overzoomFactor, tileSize)

    fun setShowZoomAnimation(show: Boolean) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    /**
     * Only stores the coordinates. The drawing thread reads them on its next frame, and no
     * callback is notified.
     */
    override fun centerOn(latitude: Double, longitude: Double) {
        centerLat = latitude
        centerLon = longitude
    }

    override fun moveMap(
        lat: Double,
        lon: Double,
        offX: Float,
        offY: Float,
        animated: Boolean
    ): Boolean {
        return false
    }

    /**
     * Needs a layer because of the !!. It scans from the layer's maximum zoom down to 1 and
     * returns the first zoom at which the view spans strictly more meters than both sizes. It
     * returns -1 when none does, and zoom 0 is never tried.
     */
    fun zoomForSize(mWidth: Float, mHeight: Float): Int {
        for (zoom in mapLayer!!.maxZoomLevel downTo 1) {
            val metersPerPx = proj.metersPerPixel(
                centerLon,
                centerLat,
                zoom,
                getBaseScale() * overzoomFactor,
                tileSize
            )
            if (width * metersPerPx > mWidth && height * metersPerPx > mHeight)
                return zoom
        }
        return -1
    }

    /**
     * The screen point is first mapped through the inverse of tileMatrix, which undoes pan, scale
     * and rotation. It is then converted from unpanned view pixels. It uses the scratch array
     * tmpFloats, fills reuse or a new GeoPoint, and yields null while the surface size is unknown.
     */
    override fun screenToLatLon(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val result = reuse ?: GeoPoint(0.0, 0.0)
        tmpFloats[0] = x
        tmpFloats[1] = y
        mapPointsInverse(tmpFloats)
        return screenToGeoPoint(tmpFloats[0], tmpFloats[1], result)
    }

    /**
     * projectToScreen gives unpanned view pixels. Passing true additionally maps them through
     * tileMatrix, which writes into the same reuse object.
     */
    override fun projectLatLon(
        lat: Double,
        lon: Double,
        reuse: FloatPoint,
        mapPointsUsingCurrentTileMatrix: Boolean
    ): FloatPoint? {
        val screenPt = projectToScreen(lat, lon, reuse)
        return if (mapPointsUsingCurrentTileMatrix) applyTileMatrix(screenPt!!) else screenPt
    }

    /**
     * Always applies the current tileMatrix, so the result matches what is on screen.
     */
    override fun toScreenPoint(gPoint: GeoPoint2, reuse: FloatPoint): FloatPoint? {
        return projectLatLon(gPoint.latitude, gPoint.longitude, reuse, true)
    }

    override fun locationToScreenPoint(loc: Location, reuse: FloatPoint): FloatPoint? {
        return projectLatLon(loc.latitude, loc.longitude, reuse, true)
    }

    override fun resolveMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLat, centerLon)
        return reuse
    }

    fun isRotationSupported() = false

    override fun setMapCenter(center: GeoPoint2) {
        centerOn(center.latitude, center.longitude)
    }

    fun setMapCenter(l: Location) {
        centerOn(l.latitude, l.longitude)
    }

    /**
     * Reused by drawFrame on every frame to receive the visible box.
     */
    private val boundingBox = BoundingBox()

    /**
     * Maps all four screen corners and keeps the minimum and maximum of each coordinate. Because
     * tileMatrix can hold a rotation, any corner can be the extreme one. For example, a top-left
     * of (48.2, 16.3) and a bottom-right of (48.1, 16.5) give north 48.2, south 48.1, west 16.3
     * and east 16.5.
     */
    override fun computeVisibleBoundingBox(reuse: BoundingBox): BoundingBox {
        screenToLatLon(0f, 0f, tmpGeo)
        var minLon = tmpGeo.longitude
        var maxLon = tmpGeo.longitude
        var minLat = tmpGeo.latitude
        var maxLat = tmpGeo.latitude

        screenToLatLon(width, 0f, tmpGeo)
        minLon = min(minLon, tmpGeo.longitude)
        minLat = min(minLat, tmpGeo.latitude)
        maxLon = max(maxLon, tmpGeo.longitude)
        maxLat = max(maxLat, tmpGeo.latitude)

        screenToLatLon(0f, height, tmpGeo)
        minLon = min(minLon, tmpGeo.longitude)
        minLat = min(minLat, tmpGeo.latitude)
        maxLon = max(maxLon, tmpGeo.longitude)
        maxLat = max(maxLat, tmpGeo.latitude)

        screenToLatLon(width, height, tmpGeo)
        minLon = min(minLon, tmpGeo.longitude)
        minLat = min(minLat, tmpGeo.latitude)
        maxLon = max(maxLon, tmpGeo.longitude)
        maxLat = max(maxLat, tmpGeo.latitude)

        reuse.setBounds(maxLat, maxLon, minLat, minLon)
        return reuse
    }

    /**
     * Scratch matrix used on the drawing thread, rebuilt for each tile.
     */
    private val tempMatrix = Matrix()


    /**
     * Added under the same lock that drawFrame takes while iterating viewOverlays.
     */
    override fun addMapOverlay(overlay: MapOverlay2) {
        synchronized(viewOverlays) {
            viewOverlays.add(overlay)
        }
    }

    override fun removeMapOverlayIfPresent(overlay: MapOverlay2): Boolean {
        // Looks in the map overlays first and only otherwise in the view overlays, each under the
        // lock the draw thread iterates it with.
        synchronized(mapOverlays) { if (mapOverlays.contains(overlay)) return mapOverlays.remove(overlay) }
        return synchronized(viewOverlays) { viewOverlays.remove(overlay) }
    }

    override fun isDrawing() = offlineMode

    /**
     * Becomes true once updateTiles has built a provider and called onViewReady.
     */
    override fun isMapReady() = initNotified

    override fun setDoDraw(doDraw: Boolean) {
    }

    /**
     * Fills the rect with the view's position in its parent, not with local coordinates starting
     * at 0.
     */
    override fun invalidateRect(reuse: Rect) {
        reuse.set(left, top, right, bottom)
    }

    /**
     * For event type 3, the tile is requested again only if it belongs to the current zoom. Any
     * other type has no effect.
     */
    override fun onViewChanged(eventType: Int, tile: MapTile) {
        when (eventType) {
            3 -> {
                if (tile.zoom == getZoomLevel()) {
                    val aCtx = context.applicationContext
                    tileProvider?.getTile(aCtx, tile)
                }
            }

            1 -> {
                if (tile.zoom == getZoomLevel()) {
                }
            }
        }
    }

    override fun release() {

    }

    override fun resume() {
        tileProvider?.pauseLoading()
    }

    override fun pause() {

    }

    /**
     * Releases loading, the provider, the renderer's tiles and the layer state. The drawing thread
     * is left to surfaceDestroyed.
     */
    fun destroy() {
        tileProvider?.let {
            it.pauseLoading()
            it.release()
        }
        tileRenderer?.releaseTiles()
        mapLayer?.onReset()
    }

    /**
     * The animation is attached before it is published to the field, so the drawing thread only
     * ticks an attached animation. Each tick passes the milliseconds elapsed since this call.
     */
    fun startMapAnimation(mapAnimation: OverlayList) {
        mapAnimation.attachMapView(this)
        animationStart = System.currentTimeMillis()
        this.mapAnimation = mapAnimation
    }


    /**
     * Works whether it runs before or after the first surfaceChanged. updateTiles returns early
     * until initCalled is true and until the size is known, and this method calls updateTiles
     * itself once initCalled is set.
     */
    override fun init(
        ctx: Context,
        cacheRoot: File,
        tiledMapLayer: TiledMapLayer?,
        callback: TileMapViewCallback,
        initLatitude: Double,
        initLongitude: Double,
        initZoomLevel: Int
    ) {
        this.fileRoot = cacheRoot
        this.mapLayer = tiledMapLayer
        this.callback = callback

        try {
            // A .nomedia file tells the Android media scanner to skip the directory. A failure to
            // create it is only logged.
            val nomedia = File(getFileRoot(), ".nomedia")
            if (!nomedia.exists()) {
                nomedia.createNewFile()
            }
        } catch (e: IOException) {
            Logger.logException(e)
        }

        appCacheDir = ctx.cacheDir
        // SurfaceView does not draw itself by default. This re-enables its normal drawing path.
        setWillNotDraw(false)

        centerLat = initLatitude
        centerLon = initLongitude

        tiledMapLayer?.let {
            // Clamps the start zoom into the layer's range. With min 3 and max 18, a start of 20
            // gives 18 and a start of 1 gives 3.
            zoom = max(it.minZoomLevel, min(it.maxZoomLevel, initZoomLevel))

            // The projection changes only when the spatial reference differs and the layer
            // supplies a projection. Otherwise the current one is kept.
            if (it.getSrid() != proj.srid) {
                val newProj = it.projection
                if (newProj != null) {
                    proj = newProj
                }
            }
            tileSize = it.tileSize
        }

        initCalled = true
        updateTiles()
    }

    /**
     * Empties the provider cache and then releases and flushes the renderer's tiles.
     */
    override fun clearTileCache() {
        tileProvider?.clearCache()
        tileRenderer?.apply {
            releaseTiles()
            flush()
        }
    }

    /**
     * Center in degrees. UI-side calls write it and the drawing thread reads it without a lock.
     */
    private var centerLat = 0.0
    private var centerLon = 0.0
    /**
     * Read when updateTiles builds the gesture detector and in onTouchEvent. Enabling it after the
     * last updateTiles leaves the detector null, so touches return false until the next size
     * change.
     */
    var gesturesEnabled = false
    private var gestureDetector: TouchGestureDetector? = null
    private var zoom: Int = 0
    private var uniqueZoom: Int = 0
    /**
     * Reset to 0 by applyZoomLevel and resetZoom, and a positive value makes setTiledMapLayer call
     * resetZoom.
     */
    private var overZoomStep: Int = 0
    /**
     * While true, the run loop draws nothing.
     */
    internal var doNotDraw = false
    /**
     * Passed to the renderer on every frame in updateView.
     */
    internal var doNotRequestNewTiles = false
    /**
     * Screen-space transform for pan, scale and rotation. onTranslate and resetZoom change it
     * under its own monitor, and drawFrame and the conversions read it.
     */
    private val tileMatrix: Matrix = Matrix()
    /**
     * Base-scale transform about the view center. Each tile matrix concatenates it after
     * tileMatrix.
     */
    private val overlayMatrix: Matrix = Matrix()

    /**
     * Half the surface size. Conversions use it to put the map center at the middle of the view.
     */
    private val centerPoint = PointF()
    /**
     * Handed to the renderer's draw call on every frame.
     */
    internal val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * The setter synchronizes on the view, the same monitor as updateTiles, and assigning it also
     * clears doNotDraw.
     */
    var proj: TileProjection = WebMercatorProjection()
        @Synchronized set(newProjection) {
            field = newProjection
            doNotDraw = false
        }

    private var roundedCornersSet = false
    private var clipPath: Path? = null

    /**
     * Only sets the flag. clipPath is built in setSize, so a new radius takes effect at the next
     * surfaceChanged.
     */
    var roundedCornersRadius: Float = 0f
        set(cornerRadius) {
            roundedCornersSet = cornerRadius > 0f
            field = cornerRadius
        }

    private var drawThread: DrawThread? = null

    /**
     * Replaced each time updateTiles runs, that is, after init and on every size change.
     */
    internal var tileRenderer: TileOverlayRenderer? = null

    private var tileProvider: DefaultMapTileProvider? = null

    internal var initCalled = false
    /**
     * Makes onViewReady fire at most once, however often updateTiles rebuilds the provider.
     */
    private var initNotified = false
    private var offlineMode = false

    // offline state handed to a newly created tile provider
    private var newProviderOffline = false

    private var drawingSpeed = 0L

    /**
     * Applied to the current provider and remembered for providers that updateTiles creates later.
     */
    fun setOffline(offline: Boolean) {
        offlineMode = offline
        newProviderOffline = offline
        tileProvider?.setOfflineMode(offline)
    }

    /**
     * Runs under the view's monitor. It returns until init has run and the size is known, then
     * rebuilds the provider and renderer for the current size.
     */
    private fun updateTiles() {
        synchronized(this) {
            if (!initCalled) return
            if (width <= 0f || height <= 0f) return

            // For example, with a 1080x1920 view and 256-pixel tiles, zoom 2 spans 1024 pixels
            // (1920/1024 is not below 1), while zoom 3 spans 2048 (1920/2048 < 1), so uniqueZoom
            // becomes 3. If no zoom below 20 qualifies, the previous value stays.
            val viewExtent = max(width, height)
            for (i in 0 until 20) {
                val count = tileCount(i)
                if (viewExtent / (count * tileSize) < 1.0f) {
                    uniqueZoom = i
                    break
                }
            }

            // Whole tiles per axis plus two. For 1080x1920 with 256-pixel tiles, (4 + 2) * (7 + 2)
            // = 54 tiles.
            val numTiles: Int =
                ((floor((width / tileSize).toDouble()) + 2) *
                        (floor((height / tileSize).toDouble()) + 2)).toInt()

            // The old provider is released, its loaders and then its cache, before a new provider
            // replaces it.
            tileProvider?.release()
            // getFileRoot() is non-null here because init set it before setting initCalled.
            val provider = DefaultMapTileProvider(
                DefaultMapTileProvider.TileProviderConfig(
                    context, numTiles, getFileRoot()!!, appCacheDir, this
                )
            ).apply {
                setOfflineMode(newProviderOffline)
            }

            // The new renderer receives the current layer and overlay, so layers set before this
            // point are not lost.
            tileRenderer = TileOverlayRenderer(
                provider,
                numTiles,
                renderTiles,
                zoomCacheEnabled
            ).apply {
                mapLayer?.let { setMapLayer(it) }
                setOverlayLayer(overlayLayer)
            }
            tileProvider = provider

            // The detector is built with the current view size, so it is rebuilt on each size
            // change.
            if (gesturesEnabled) {
                gestureDetector = TouchGestureDetector(context, this, width.toInt(), height.toInt())
            }
            if (!initNotified) {
                this.callback?.onViewReady()
                initNotified = true
            }
        }
    }


    /**
     * 2 to the power of the zoom, for example 8 at zoom 3. From zoom 31 upwards, Double.toInt
     * saturates at Int.MAX_VALUE.
     */
    private fun tileCount(zoomLevel: Int): Int {
        return 2.0.pow(zoomLevel.toDouble()).toInt()
    }

    /**
     * Implementation of the [SurfaceHolder.Callback] interface.
     *
     * @param holder The surface holder.
     * @param format The current format.
     * @param newWidth The current width.
     * @param newHeight The current height.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, newWidth: Int, newHeight: Int) {
        width = newWidth.toFloat()
        height = newHeight.toFloat()
        // The view center in pixels, used by every conversion and by tile placement.
        centerPoint.set(width / 2, height / 2)
        // Rebuilds the provider and renderer for every new size, not only for the first one.
        updateTiles()
        // The drawing thread only starts once the size is known, on the first surfaceChanged only;
        // setSize also marks it as running.
        drawThread?.apply {
            setSize(width, height)
            if (state == Thread.State.NEW) start()
        }
    }

    /**
     * Implementation of the [SurfaceHolder.Callback] interface.
     *
     * @param holder The surface holder.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        // A new thread object is made for each surface, but it starts only in surfaceChanged.
        drawThread = DrawThread(ctx, this, holder)
    }

    /**
     * Implementation of the [SurfaceHolder.Callback] interface.
     *
     * @param holder The surface holder.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The surface must not be used after this callback returns. The method therefore keeps
        // retrying the join after an interrupt until the thread has finished.
        var retry = true
        while (retry) {
            try {
                drawThread?.apply {
                    stopRunning()
                    join()
                }
                retry = false
            } catch (e: InterruptedException) {
                Logger.logException(e)
            }
        }
        drawThread = null
    }

    /**
     * Convert a screen touch-event-position to geographic coordinates.
     *
     * @param x The x component of the touched position.
     * @param y The y component of the touched position.
     * @param reuse The [GeoPoint] instance to reuse.
     * @return The touched geographic coordinates.
     */
    private fun screenToGeoPoint(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
        // For example, if the center lies at world pixel (1000, 500) in an 800x600 view,
        // centerPoint is (400, 300) and the shift is (600, 200). Screen (0, 0) then becomes world
        // pixel (600, 200), which the projection turns back into a position.
        if (width <= 0f || height <= 0f) return null

        proj.lonLatToPixel(centerLon, centerLat, zoom, tileSize, tmpDouble)

        val diffX = tmpDouble.x - centerPoint.x
        val diffY = tmpDouble.y - centerPoint.y

        val dX = x + diffX
        val dY = y + diffY

        tmpDouble.set(dX, dY)

        proj.pixelToLonLat(tmpDouble.x, tmpDouble.y, zoom, tileSize, tmpDouble)
        // pixelToLonLat returns x as longitude and y as latitude, so the pair is swapped when
        // stored.
        reuse.set(tmpDouble.y, tmpDouble.x)
        return reuse
    }

    fun isAutoMeasureScale() = true

    private val tmpFloatPoint = FloatPoint(0f, 0f)
    /**
     * Scratch point shared by screenToGeoPoint and projectToScreen.
     */
    private val tmpDouble = DoublePoint(0.0, 0.0)
    private val tmpLong = LongPoint(0L, 0L)
    /**
     * Measures the edges of a box in getZoomLevelForBox.
     */
    private val distanceCalc = DistanceCalculator()

    /**
     * Left and top stay 0, while setSize sets right and bottom to the surface size. Both the wrap
     * in projectToScreen and canDrawTileAt test against it.
     */
    private val visibleRect = RectF()

    /**
     * World pixel of the map center, recomputed at the start of each drawn frame and read by
     * tileXOf and tileYOf.
     */
    private val pixelOrigin = DoublePoint(0.0, 0.0)
    /**
     * Tile index that contains the map center. canDrawTileAt always accepts this tile.
     */
    private val mercatorCenter = LongPoint(0L, 0L)

    /**
     * Now for this Map View implementation this means to find the correct x/y screen values for the lat/lon values
     * that are usually related to MapCenter.<br/>
     *
     * @param latitude The latitude.
     * @param longitude The longitude.
     * @param reuse The [FloatPoint] instance to reuse.
     * @return The screen position represented as a [FloatPoint] object.
     */
    private fun projectToScreen(latitude: Double, longitude: Double, reuse: FloatPoint): FloatPoint? {
        // Projects the point to world pixels and subtracts the same shift that screenToGeoPoint
        // adds, giving unpanned view pixels.
        if (width <= 0f || height <= 0f) return null

        proj.lonLatToPixel(centerLon, centerLat, zoom, tileSize, tmpDouble)

        val diffX = tmpDouble.x - centerPoint.x
        val diffY = tmpDouble.y - centerPoint.y

        proj.lonLatToPixel(longitude, latitude, zoom, tileSize, tmpDouble)
        reuse.x = (tmpDouble.x - diffX).toFloat()
        reuse.y = (tmpDouble.y - diffY).toFloat()

        // The world repeats every 2^zoom * tileSize pixels horizontally, so a point off one side
        // may lie nearer the view one world-width away. For example, at zoom 1 with 256-pixel
        // tiles the world is 512 wide. An x of -400 is 400 from the left edge, while -400 + 512 =
        // 112 is only 112 away, so x becomes 112.
        if (reuse.x < visibleRect.left) {
            val mapWidth: Double = (tileCount(zoom) * tileSize).toDouble()
            val diff1: Double = abs(reuse.x - visibleRect.left).toDouble()
            val xp = reuse.x + mapWidth
            val diff2: Double = abs(xp - visibleRect.left)
            if (diff2 < diff1) reuse.x = xp.toFloat()
        } else if (reuse.x > visibleRect.right) {
            val mapWidth: Double = (tileCount(zoom) * tileSize).toDouble()
            val diff1: Double = abs(reuse.x - visibleRect.right).toDouble()
            val xp = reuse.x - mapWidth
            val diff2: Double = abs(xp - visibleRect.right)
            if (diff2 < diff1) reuse.x = xp.toFloat()
        }

        return reuse
    }

    /**
     * Drawn in list order, so later entries are drawn on top. addOverlayAt and
     * removeMapOverlayIfPresent change it under its monitor, and drawFrame iterates it under the
     * same monitor.
     */
    internal val mapOverlays = ArrayList<MapOverlay2>()

    /**
     * Drawn after all map overlays, under its own monitor.
     */
    internal val viewOverlays = ArrayList<MapOverlay2>()

    override fun isInitialized() = initialized

    override fun getPendingRequestsCount(): Int {
        return tileProvider?.getTileCount() ?: 0
    }

    override fun onDown() {
    }

    override fun onUp() {
    }

    override fun onMove(dx: Float, dy: Float) {
        onTranslate(dx, dy)
    }

    override fun onGestureEnd(x: Float, y: Float) {
    }

    fun onSingleTap(x: Float, y: Float) {
    }

    fun onLongPress(x: Float, y: Float) {
    }

    fun onDoubleTap(x: Float, y: Float) {
    }

    fun onScale(
        scaleFocusX: Float,
        scaleFocusY: Float,
        scaleFactor: Float,
        transX: Float,
        transY: Float
    ): Boolean {
        return false
    }

    /**
     * The deltas are divided by the base scale before being added after the existing transform.
     * With a scale of 2, a 100-pixel drag moves tileMatrix by 50.
     */
    fun onTranslate(
        transX: Float,
        transY: Float
    ): Boolean {
        val adjustedX = transX / getBaseScale()
        val adjustedY = transY / getBaseScale()
        synchronized(tileMatrix) {
            tileMatrix.postTranslate(adjustedX, adjustedY)
        }
        return true
    }

    /**
     * Scratch corners for getZoomLevelForBox, so no objects are allocated per call.
     */
    private val corner0 = GeoPoint(0.0, 0.0)
    private val corner1 = GeoPoint(0.0, 0.0)
    private val corner2 = GeoPoint(0.0, 0.0)
    private val corner3 = GeoPoint(0.0, 0.0)

    /**
     * Measures the box in meters along its longer edges, north or south and west or east, and
     * returns the zoom level that fits it.
     */
    override fun getZoomLevelForBox(bbox: BoundingBox): Int {
        val c0 = bbox.fillNorthWest(corner0)
        val c1 = bbox.fillNorthEast(corner1)
        val c2 = bbox.fillSouthWest(corner2)
        val c3 = bbox.fillSouthEast(corner3)
        // Takes the longer of each pair of opposite edges, because the two latitude edges of a box
        // can differ in length. The result can be -1, as in zoomForSize.
        val xSizeM = max(distanceCalc.distanceMeters(c0, c1), distanceCalc.distanceMeters(c2, c3))
        val ySizeM = max(distanceCalc.distanceMeters(c0, c2), distanceCalc.distanceMeters(c1, c3))

        return zoomForSize(xSizeM.toFloat(), ySizeM.toFloat())
    }

    override fun getOverZoomFactor(): Float {
        return defaultOverZoomFactor
    }

    override fun onRotate(
        rotFocusX: Float,
        rotFocusY: Float,
        rotDeg: Float
    ): Boolean {
        return false
    }

    /**
     * A repeated scale is ignored. Only overlayMatrix changes here, while tileMatrix keeps its own
     * scale until resetZoom.
     */
    override fun setBaseScale(scale: Float) {
        if (scale == mapScale) return
        mapScale = scale
        synchronized(overlayMatrix) {
            overlayMatrix.setScale(scale, scale, centerPoint.x, centerPoint.y)
        }
    }

    /**
     * Replaces tileMatrix with scale and rotation about the view center, which discards any pan
     * added by onTranslate. Rotation here is the View's rotation property.
     */
    fun resetZoom() {
        overZoomStep = 0
        overzoomFactor = 1.0f

        synchronized(tileMatrix) {
            val scale = getBaseScale() * overzoomFactor
            val halfWidth: Float = width / 2f
            val halfHeight: Float = height / 2f
            tileMatrix.setScale(scale, scale, halfWidth, halfHeight)
            tileMatrix.postRotate(rotation, halfWidth, halfHeight)
        }
        invalidate()

        callback?.onScale(overzoomFactor)
    }

    /**
     * A hinted overlay is recorded per hint, so a later one with the same hint replaces the entry.
     * TOPMOST appends to the list and GROUND inserts at index 0. An unhinted overlay goes just
     * below the recorded TOPMOST overlay: for [g, a, t] with t TOPMOST, a new one gives [g, a, n,
     * t]. It is appended when nothing is recorded or the recorded overlay is no longer in the
     * list, where indexOf gives -1.
     */
    override fun addOverlayAt(overlay: MapOverlay2, posHint: MapView.OverlayLayer?) {
        synchronized(mapOverlays) {
            if (posHint != null) {
                poshint2overlay[posHint] = overlay
                when (posHint) {
                    MapView.OverlayLayer.TOPMOST -> mapOverlays.add(overlay)
                    MapView.OverlayLayer.GROUND -> mapOverlays.add(0, overlay)
                }
            } else {
                var smallestPos = Int.MAX_VALUE
                if (poshint2overlay.isNotEmpty()) {
                    for ((b, p) in poshint2overlay) {
                        when (b) {
                            MapView.OverlayLayer.TOPMOST -> {
                                val pos = mapOverlays.indexOf(p)
                                if (pos < smallestPos) {
                                    smallestPos = pos
                                }
                            }

                            else -> {}
                        }
                    }
                }
                if (smallestPos < 0 || smallestPos == Int.MAX_VALUE) {
                    mapOverlays.add(overlay)
                } else {
                    mapOverlays.add(smallestPos, overlay)
                }
            }
        }
    }

    /**
     * A read-only view backed by the live list, so it reflects later adds and removals.
     */
    override fun getMapOverlays(): MutableList<MapOverlay2> {
        return Collections.unmodifiableList(mapOverlays)
    }

    override fun addOverlay(overlay: MapOverlay2) {
        addOverlayAt(overlay, null)
    }

    private val tileMatrixInv = Matrix()

    private val poshint2overlay by lazy { HashMap<MapView.OverlayLayer, MapOverlay2>() }

    /**
     * Recomputed from tileMatrix on every access, so it always follows the latest pan and scale.
     */
    private val tileMatrixInverse: Matrix
        get() {
            tileMatrix.invert(tileMatrixInv)
            return tileMatrixInv
        }

    private fun mapPointsInverse(values: FloatArray) {
        tileMatrixInverse.mapPoints(values)
    }

    /**
     * Maps the point in place through tileMatrix using the shared tmpFloats array, and returns the
     * same object.
     */
    private fun applyTileMatrix(tmpPoint: FloatPoint): FloatPoint {
        tmpFloats[0] = tmpPoint.x
        tmpFloats[1] = tmpPoint.y
        tileMatrix.mapPoints(tmpFloats)
        tmpPoint.x = tmpFloats[0]
        tmpPoint.y = tmpFloats[1]
        return tmpPoint
    }

    override fun getViewOverlays(): MutableList<MapOverlay2> {
        return Collections.unmodifiableList(viewOverlays)
    }

    /**
     * Both flags are fixed at true and passed to every renderer that updateTiles creates.
     */
    private val renderTiles = true

    private val zoomCacheEnabled = true

    /**
     * Property initializers and init blocks run in declaration order, so the fields declared below
     * this block are set after it runs.
     */
    init {
        holder.addCallback(this)
    }

    private val rotationEnabled = true

    private var tapZoomEnabled = true

    fun setTapZoomEnabled(enabled: Boolean) {
        tapZoomEnabled = enabled
    }

    fun getTapZoomEnabled() = tapZoomEnabled

    /**
     * Multiplies the base scale in meters-per-pixel, zoomForSize and resetZoom.
     */
    internal var overzoomFactor = 1.0f

    private val defaultOverZoomFactor = 1.0f

    /**
     * With gestures disabled, touches go to the default handling. Otherwise the callback sees each
     * event before the detector does, and the result is false while no detector exists.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!gesturesEnabled) return super.onTouchEvent(event)

        callback?.onMapTouchEvent(event)

        return gestureDetector?.onTouchEvent(event) ?: false
    }

    /**
     * The thread that draws the map onto the surface.
     */
    private inner class DrawThread(private val context: Context, private val mapView: ScreenTileMapSurfaceView, private val holder: SurfaceHolder) : Thread() {
        /**
         * Set by setSize and cleared by stopRunning. The run loop ends once it is false.
         */
        private var running = false

        /**
         * Time of the previous drawn frame, updated only when a frame is actually drawn.
         */
        private var lastFrameTime = 0L

        /**
         * Used only for the centered message drawn when the layer is missing or not ready.
         */
        private val textPaint = Paint().apply {
            isAntiAlias = true
            textSize = resources.getDimension(DimenRes.map_message_text_size)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.MONOSPACE
            color = ContextCompat.getColor(context, ColorRes.map_message_text)
        }

        @ColorInt
        private val backgroundColor = ContextCompat.getColor(context, ColorRes.map_background)

        private val polylineHelper = PolylineHelper()
        private val probePoint = FloatPoint(0f, 0f)
        /**
         * Scratch corners of the tile being tested in canDrawTileAt, reused so that no objects are
         * allocated per tile.
         */
        private val cornerPoints = Array(4) { FloatPoint(0f, 0f) }

        /**
         * Set the surface's size, rebuild the clip path and mark the thread as running.
         *
         * @param right The surface width.
         * @param bottom The surface height.
         */
        fun setSize(
            right: Float,
            bottom: Float
        ) {
            // Only the far edges change, because the surface always starts at 0, 0.
            visibleRect.right = right
            visibleRect.bottom = bottom
            val tmpClip = Path()
            tmpClip.addRoundRect(
                RectF(0f, 0f, right, bottom),
                roundedCornersRadius,
                roundedCornersRadius,
                Path.Direction.CW
            )
            clipPath = tmpClip
            running = true
        }

        /**
         * Stops the drawing thread.
         */
        fun stopRunning() {
            running = false
        }

        /**
         * Each frame updates the center's world pixel and tile, derives the tile range from the
         * visible box, asks the renderer to place each drawable tile, and lets the renderer draw.
         * Overlays are drawn after that.
         */
        private fun drawFrame(canvas: Canvas) {
            val layer = mapLayer
            if (layer != null && layer.isReady) {
                proj.lonLatToPixel(centerLon, centerLat, getZoomLevel(), tileSize, pixelOrigin)
                proj.projectedToTile(pixelOrigin.x, pixelOrigin.y, getZoomLevel(), tileSize, mercatorCenter)

                computeVisibleBoundingBox(boundingBox)
                boundingBox.let { box ->
                    proj.lonLatToTileIndex(
                        box.west,
                        box.north,
                        getZoomLevel(),
                        tileSize,
                        tmpLong,
                        false
                    )
                    // The north-west corner is floored and the south-east corner is ceiled, so
                    // partly visible tiles at both ends fall inside the inclusive range.
                    var tileIdxX1 = floor(tmpLong.x.toDouble()).toLong()
                    var tileIdxY1 = floor(tmpLong.y.toDouble()).toLong()

                    proj.lonLatToTileIndex(
                        box.east,
                        box.south,
                        getZoomLevel(),
                        tileSize,
                        tmpLong,
                        false
                    )
                    val tileIdxX2 = ceil(tmpLong.x.toDouble()).toLong()
                    val tileIdxY2 = ceil(tmpLong.y.toDouble()).toLong()

                    val xOffset = layer.getPixelOffsetX(getZoomLevel())
                    val yOffset = layer.getPixelOffsetY(getZoomLevel())

                    // tileXOf and tileYOf shift each tile by a positive pixel offset. The column
                    // or row before the first index can then reach into view, so the range starts
                    // one earlier, but never below 0.
                    if (xOffset > 0 && tileIdxX1 > 0) tileIdxX1--
                    if (yOffset > 0 && tileIdxY1 > 0) tileIdxY1--

                    val threadZoom = getZoomLevel()

                    // updateView must come before the requests, and draw after all of them, so the
                    // renderer knows the current center and zoom when tiles are requested.
                    tileRenderer?.let { renderer ->
                        renderer.updateView(
                            mercatorCenter.x,
                            mercatorCenter.y,
                            threadZoom,
                            doNotRequestNewTiles
                        )

                        var idxY = tileIdxY1
                        while (idxY <= tileIdxY2) {
                            var idxX = tileIdxX1
                            while (idxX <= tileIdxX2) {

                                if (canDrawTileAt(idxX, idxY)) {
                                    val tileX = tileXOf(idxX)
                                    val tileY = tileYOf(idxY)
                                    // Moves the tile to its unpanned view position, then applies
                                    // pan, scale and rotation, then the base scale.
                                    tempMatrix.setTranslate(tileX.toFloat(), tileY.toFloat())
                                    tempMatrix.postConcat(tileMatrix)
                                    tempMatrix.postConcat(overlayMatrix)

                                    renderer.requestTile(
                                        tempMatrix, idxX, idxY, threadZoom
                                    )
                                }
                                // Leaves the loop at the last index before incrementing, so both
                                // ends of the range are drawn.
                                if (idxX == tileIdxX2) break
                                idxX++
                            }
                            if (idxY == tileIdxY2) break
                            idxY++
                        }

                        renderer.draw(
                            context.applicationContext,
                            canvas,
                            paint,
                            threadZoom
                        )
                    }

                    // Overlays draw after the tiles, so they appear over them. They receive
                    // tileMatrix to place their content.
                    synchronized(mapOverlays) {
                        for (ovl in mapOverlays) {
                            ovl.draw(canvas, mapView, MapOverlay2.DrawTarget.MapView, tileMatrix)
                        }
                    }

                    synchronized(viewOverlays) {
                        for (ovl in viewOverlays) {
                            ovl.draw(
                                canvas,
                                mapView,
                                MapOverlay2.DrawTarget.MapView,
                                tileMatrix
                            )
                        }
                    }
                }
                // A drawn frame stops here and never shows the unavailable message.
                return
            }
            // Reached when there is no layer or it is not ready: the canvas is covered with
            // translucent white and the message is drawn at the view center.
            canvas.drawARGB(204, 255, 255, 255)
            canvas.drawText(context.getString(StringRes.layer_unavailable), centerPoint.x, centerPoint.y, textPaint)
        }

        // A tile is drawn if it is the center tile or if its mapped top edge touches the visible area.
        private fun canDrawTileAt(x: Long, y: Long): Boolean {
            // The center tile is always accepted, however its corners map.
            if (x == mercatorCenter.x && y == mercatorCenter.y) return true

            val left = tileXOf(x)
            val top = tileYOf(y)
            val right = tileSize + left
            val bottom = tileSize + top

            cornerPoints[0].set(left.toFloat(), top.toFloat())
            cornerPoints[1].set(right.toFloat(), top.toFloat())
            cornerPoints[2].set(right.toFloat(), bottom.toFloat())
            cornerPoints[3].set(left.toFloat(), bottom.toFloat())
            probePoint.set(centerPoint.x, centerPoint.y)
            for (i in 0 until 4) {
                applyTileMatrix(cornerPoints[i])
            }
            // The corners are mapped through tileMatrix and sorted by distance to the view center.
            // The tile is kept when either of the two nearest corners lies inside the view, or
            // when the segment between them crosses it.
            polylineHelper.sortByDistance(cornerPoints, probePoint)

            if (!visibleRect.contains(cornerPoints[0].x, cornerPoints[0].y)
                && !visibleRect.contains(cornerPoints[1].x, cornerPoints[1].y)
            ) {
                return polylineHelper.isSegmentVisible(cornerPoints[0], cornerPoints[1], visibleRect)
            }
            return true
        }

        /**
         * For example, with 256-pixel tiles, index 5, no offset, pixelOrigin.x of 1400 and
         * centerPoint.x of 400: 1280 - 1000 = 280 pixels from the left.
         */
        private fun tileXOf(x: Long): Double {
            val offset = mapLayer?.getPixelOffsetX(getZoomLevel()) ?: 0
            return x * tileSize + offset - (pixelOrigin.x - centerPoint.x)
        }

        private fun tileYOf(y: Long): Double {
            val offset = mapLayer?.getPixelOffsetY(getZoomLevel()) ?: 0
            return y * tileSize + offset - (pixelOrigin.y - centerPoint.y)
        }

        /**
         * The main control loop.
         */
        override fun run() {
            // A frame is drawn only after init, while doNotDraw is false and the surface is valid.
            // Otherwise the loop goes round again at once.
            while (running) {
                if (initCalled && !doNotDraw && holder.surface.isValid) {
                    val now = System.currentTimeMillis()
                    max((now - lastFrameTime).toDouble(), 1.0E-5)

                    // A hardware-accelerated canvas is available from API 26, and older versions
                    // fall back to a software canvas.
                    val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        holder.lockHardwareCanvas()
                    else
                        holder.lockCanvas()

                    canvas?.run {
                        // With rounded corners, the whole canvas is filled first so the area
                        // outside the clip has the background color. The fill is then repeated
                        // inside the clip.
                        if (roundedCornersSet) {
                            clipPath?.let {
                                drawColor(backgroundColor)
                                clipPath(it)
                            }
                        }
                        drawColor(backgroundColor)
                        // The animation advances before the frame is drawn, so the frame shows its
                        // latest state.
                        mapAnimation?.dispatchTick(System.currentTimeMillis() - animationStart)
                        drawFrame(this)
                        // Posts the frame only when a canvas was obtained, because lockCanvas can
                        // return null.
                        holder.unlockCanvasAndPost(this)
                    }

                    lastFrameTime = now
                }
            }
        }
    }

    companion object

    /**
     * Start time in milliseconds, set by startMapAnimation and used to compute the elapsed time
     * for each tick.
     */
    private var animationStart = 0L

    private var mapAnimation: OverlayList? = null

    /**
     * Read by the drawing thread on every frame. setTiledMapLayer replaces it while doNotDraw is
     * set.
     */
    private var mapLayer: TiledMapLayer? = null

    private var overlayLayer: TiledMapLayer? = null

    /**
     * 256 until a layer supplies its own size in init or setTiledMapLayer.
     */
    internal var tileSize: Int = 256

    override fun clipSegmentToView(
        lat0: Double,
        lon0: Double,
        lat1: Double,
        lon1: Double,
        reuse0: FloatPoint,
        reuse1: FloatPoint,
        keepOrder: Boolean
    ): Boolean {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    /**
     * Scratch array shared by screenToLatLon and applyTileMatrix.
     */
    private val tmpFloats = FloatArray(2)
    /**
     * Receives each corner in computeVisibleBoundingBox.
     */
    private val tmpGeo = GeoPoint(0.0, 0.0)
}

/**
 * Gives FloatPoint the same set(x, y) call that DoublePoint has below.
 */
private fun FloatPoint.set(x: Float, y: Float) = setXY(x, y)

/**
 * Writes both coordinates in place, so the scratch points can be reused without allocation.
 */
private fun DoublePoint.set(x: Double, y: Double) {
    this.x = x
    this.y = y
}
