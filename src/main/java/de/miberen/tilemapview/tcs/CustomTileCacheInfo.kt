/*
 * Serves tiles of a user-configured online tile server. initialize must run first: it checks the
 * configuration type, narrows the bounds to the configured box, and builds the tile source from
 * the scheme, base URL and suffix. getTileUrl then asks that tile source for the URL of each tile
 * inside the bounds. The remaining members read the stored configuration back.
 */
package de.miberen.tilemapview.tcs

import android.content.Context
import com.miberen.mapapp.BoundedTileLayer
import com.miberen.mapapp.ErrorLog
import com.miberen.mapapp.TileSourceInfo
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.TileSourceFactory
import geo2.BoundingBox
import java.util.Locale

/**
 * A user-defined online tile layer whose tile URLs come from a tile server base URL and a URL scheme
 * (osm, google, bing, zyx or tms).
 */
open class CustomTileCacheInfo : BoundedTileLayer() {

    /**
     * The configuration of a user-defined tile server layer.
     */
    class TileCacheConfig(
        val urlScheme: String,
        baseUrl: String,
        val urlSuffix: String?,
        label: String,
        val lcName: String,
        imgFileExt: String?,
        val bbox: BoundingBox?,
        minZoomLevel: Int,
        maxZoomLevel: Int,
        tileSize: Int,
        cacheable: Boolean,
        overlay: Boolean
    ) : TiledMapLayer.LayerConfig(baseUrl, label, lcName, imgFileExt, minZoomLevel, maxZoomLevel, tileSize, cacheable, overlay)

    /**
     * Stays the whole world when the configuration gives no box.
     */
    override var bounds: BoundingBox = BoundingBox.world

    /** The tile source that builds the tile URLs. */
    lateinit var tileSource: TileSourceInfo
        private set

    private var config: TileCacheConfig? = null

    val minZoom: Int
        get() = minZoomLevel

    val maxZoom: Int
        get() = maxZoomLevel

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)
        // super.initialize has already run by the time a wrong config type throws
        // IllegalArgumentException here.
        require(initConfig is TileCacheConfig) { "Init config must be of type TileCacheConfig !" }
        config = initConfig
        initConfig.bbox?.let { bounds = it }
        val base = initConfig.baseUrl
        val suffix = initConfig.urlSuffix
        // Lowercasing with Locale.ROOT makes "OSM" and "osm" the same scheme under every device
        // locale.
        tileSource = TileSourceFactory.createUrlProvider(initConfig.urlScheme.lowercase(Locale.ROOT), base, suffix)
        retrieveMode = TiledMapLayer.RetrieveMode.TileRetrieve
    }

    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // Tiles outside the bounds get null, so no URL is built for them.
        if (!isTileInBounds(tx, ty, zoomLevel)) return null
        val url = tileSource.buildTileUrl(tx, ty, zoomLevel)
        // the system property "mapapp.osm.url" points the OpenStreetMap tile server's URLs at another server (a stand-in)
        val osm = System.getProperty("mapapp.osm.url") ?: return url
        return if (url.startsWith(OSM_TILE_URL)) osm + url.substring(OSM_TILE_URL.length) else url
    }

    /** The label given in the configuration. */
    fun getDefaultLabel(ctx: Context): String = getLocalizedLabel(ctx)

    /** The local cache name given in the configuration. */
    fun getDefaultLcName(): String? = config?.lcName

    /** The tile image file extension. */
    fun getImgExt(): String? = imgFileExt

    companion object {
        /** The tile server of OpenStreetMap, the built-in base layer's. */
        const val OSM_TILE_URL = "https://tile.openstreetmap.org/"
    }
}
