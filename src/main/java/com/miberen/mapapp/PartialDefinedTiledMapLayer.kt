/*
 * Serves a tile layer whose data covers only bounds. Tiles that do not intersect bounds get a
 * shared cache key, no URL and the asset name as local file name. When isOobEnabled, they also get
 * a request that loads the placeholder bitmap from the app assets. The in-bounds test converts
 * tile indices to corner coordinates through TileMath and reuses one coordinate buffer and one
 * BoundingBox, so each test overwrites the previous one's values. appContext must be set through
 * initialize or attachContext before any out-of-bounds tile request is created.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.BitmapFactory
import app.geo.Logger
import geo2.BoundingBox
import java.io.IOException

@Suppress("unused", "PropertyName")
abstract class PartialDefinedTiledMapLayer : TiledMapLayer {

    companion object {
        const val OOBTILE_ASSET_NAME = "tile_oob_256.png"
    }

    protected var appContext: Context? = null
        private set

    protected var OOB_TILE_ASSET_NAME = OOBTILE_ASSET_NAME

    /**
     * Whether tiles out of the bounds are served from the OOB tile asset.
     */
    protected open val isOobEnabled = true

    private val tileMath = TileMath()

    protected constructor(oobTileAssetName: String = OOBTILE_ASSET_NAME) : super() {
        this.OOB_TILE_ASSET_NAME = oobTileAssetName
    }

    protected constructor(
        name: String?,
        minZoom: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoom: Int
    ) : super(name, minZoom, localCacheName, imgFileExt, maxZoom)


    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)
        appContext = ctx.applicationContext
    }

    override fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? {
        // Every out-of-bounds tile maps to the same key, the label followed by "oob", so the cache
        // holds one placeholder for all of them; this applies even when isOobEnabled is false.
        return if (!isTileInBounds(tileX, tileY, zoom)) StringBuilder().apply {
            label?.let { append(it) }
            append("oob")
        }.toString() else super.getTileKey(tileX, tileY, zoom)
    }

    override fun createTileRequest(tile: MapTile) = if (isOobEnabled && !isTileInBounds(tile.tileX, tile.tileY, tile.zoom)) {
        // appContext!! throws if neither initialize nor attachContext ran first.
        OobTileTask(appContext!!, tile, OOB_TILE_ASSET_NAME)
    } else {
        super.createTileRequest(tile)
    }

    override fun getTileUrl(tileX: Long, tileY: Long, zoom: Int): String? {
        return if (!isTileInBounds(tileX, tileY, zoom)) null else super.getTileUrl(tileX, tileY, zoom)
    }

    fun attachContext(ctx: Context) {
        appContext = ctx.applicationContext
    }

    /**
     * Get the layer-data bounds.
     */
    abstract var bounds: BoundingBox
        protected set

    /**
     * Bounds covered by this layer, by default the layer-data bounds.
     */
    open fun getCoverageBounds(): BoundingBox = bounds


    override fun getLocalTileName(tileX: Long, tileY: Long, zoom: Int): String {
        return if (!isTileInBounds(tileX, tileY, zoom)) OOB_TILE_ASSET_NAME else super.getLocalTileName(tileX, tileY, zoom)
    }

    private val latLonBuffer = DoubleArray(2)

    protected fun computeLatLon(tileX: Long, tileY: Long, zoom: Int, latLonReuse: DoubleArray) {
        // Gives the top-left corner of the tile; passing tileX + 1 and tileY + 1 gives the
        // bottom-right corner.
        latLonReuse[0] = tileMath.tileYToLat(tileY, zoom, tileSize)
        latLonReuse[1] = tileMath.tileXToLon(tileX, zoom, tileSize)
    }

    private val tileBounds = BoundingBox()

    open fun isTileInBounds(tileX: Long, tileY: Long, zoom: Int): Boolean {
        return intersects(bounds, tileX, tileY, zoom)
    }

    protected fun intersects(bbox: BoundingBox, tileX: Long, tileY: Long, zoom: Int): Boolean {
        // Checks the north-west corner, then the south-east, south-west and north-east corners,
        // returning on the first hit.
        computeLatLon(tileX, tileY, zoom, latLonBuffer)
        if (bbox.containsCoordinate(latLonBuffer[0], latLonBuffer[1])) return true

        val latN = latLonBuffer[0]
        val lngW = latLonBuffer[1]
        computeLatLon(tileX + 1, tileY + 1, zoom, latLonBuffer)
        if (bbox.containsCoordinate(latLonBuffer[0], latLonBuffer[1])) return true
        if (bbox.containsCoordinate(latLonBuffer[0], lngW)) return true
        if (bbox.containsCoordinate(latN, latLonBuffer[1])) return true

        // bbox can overlap the tile with none of the tile's corners inside it, for instance when
        // it lies wholly inside the tile or crosses it edge to edge; the final overlaps test on
        // the tile's box catches these cases.
        tileBounds.setBounds(latN, latLonBuffer[1], latLonBuffer[0], lngW)
        return bbox.overlaps(tileBounds)
    }

    open fun isLatLonInBounds(lat: Double, lon: Double, zoom: Int): Boolean {
        // The answer is per tile, not per point: a position outside bounds still returns true when
        // its tile at this zoom intersects them.
        val tileX = tileMath.lonToTileX(lon, zoom, tileSize)
        val tileY = tileMath.latToTileY(lat, zoom, tileSize)
        return isTileInBounds(tileX, tileY, zoom)
    }

    class OobTileTask(ctx: Context, tile: MapTile, private val assetName: String) : TileFileLoadTask(tile) {

        private val assets = ctx.assets

        override fun run() {
            try {
                Logger.logDebug("OOB Runnable run() ...")
                try {
                    assets.open(assetName).use { stream ->
                        BitmapFactory.decodeStream(stream)?.also { bmp ->
                            fsProvider.cacheBitmap(tile, BitmapTile(bmp))

                            // notify the external callback that the tile load was successful
                            fsProvider.notifyState(loadCallback, 1, tile)
                        }
                    }
                } catch (e: IOException) {
                    Logger.logError(e)
                    // notify the external callback that the tile couldn't be loaded
                    fsProvider.notifyState(loadCallback, 2, tile)
                } catch (e: OutOfMemoryError) {
                    Logger.logError(e)
                    fsProvider.invalidate(loadCallback, tile)
                }
            } finally {
                // finishLoading runs on every path, including a failed open, an out-of-memory
                // error or a null bitmap, so the provider is told the load ended each time.
                fsProvider.finishLoading(tile)
            }
        }
    }
}
