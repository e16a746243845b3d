/*
 * Defines tile layers whose tile URLs come from a server lookup. Each instance creates a
 * TileServerResolver, giving it this instance, its layer ID and its fallback URL. fetchTileSource
 * starts the lookup, and the CacheListener callbacks onResult and onDone build tileSource from the
 * result. Until tileSource is set, getTileUrl returns null. The nested subclasses fix each layer's
 * name, extension, zoom range and overlay flag. Some append the lookup's suffix to every URL, or
 * supply their own tile source, attribution view or info items.
 */
package com.miberen.mapapp

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.geo.HtmlTextUtils
import app.geo.Logger
import res.StringRes
import info.InfoItem
import info.LayerInfoItem
import info.LinkInfoItem
import info.UrlInfoItem
import trails.TrailLayer
import trails.WaymarkedTrailLayer

abstract class AtlTileCacheInfo : TiledMapLayer, CacheListener {
    /**
     * Stays null until onResult or onDone builds it, and can go back to null if onDone finds no
     * URL at all. getTileUrl depends on it.
     */
    var tileSource: TileSourceInfo? = null
    /**
     * Used by createTileSource when the resolver has no tileUrl, and also handed to the resolver
     * itself.
     */
    private val fallbackUrl: String?
    protected val urlProvider: TileServerResolver
    /** The suffix the tile server lookup gave for the tile URLs; empty if none. */
    protected val urlSuffix: String get() = urlProvider.suffix ?: ""
    /**
     * Constructor.
     *
     * @param resId A String resource with the Cache name.
     * @param localCacheName The local cache name.
     * @param imgFileExt The file extension for cached images.
     * @param maxZoom Max Zoomlevel.
     * @param atlId The layer ID passed to the tile server lookup.
     * @param fallbackUrl eventual fallback URL
     */
    constructor(
        resId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoom: Int,
        atlId: String,
        fallbackUrl: String?
    ) : this(resId, localCacheName, imgFileExt, maxZoom, true, atlId, fallbackUrl)

    /**
     * Constructor.
     *
     * @param resId A String resource with the Cache name.
     * @param localCacheName The local cache name.
     * @param imgFileExt The file extension for cached images.
     * @param maxZoom Max Zoomlevel.
     * @param cacheLocally Whether the tiles are cached locally.
     * @param atlId The layer ID passed to the tile server lookup.
     */
    constructor(
        resId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoom: Int,
        cacheLocally: Boolean,
        atlId: String,
        fallbackUrl: String? = null
    ) : this(resId, localCacheName, imgFileExt, maxZoom, cacheLocally, false, atlId, fallbackUrl)

    /**
     * Both other constructors end here. The four-argument form uses cacheLocally true and
     * isOverlay false, and the six-argument form uses isOverlay false. The superclass gets an
     * empty first argument and a tile size of 256.
     */
    constructor(
        resId: Int,
        localCacheName: String,
        imgFileExt: String,
        maxZoom: Int,
        cacheLocally: Boolean,
        isOverlay: Boolean,
        atlId: String,
        fallbackUrl: String?
    ) : super("", resId, localCacheName, imgFileExt, maxZoom, 256, cacheLocally, isOverlay) {
        // Marks the layer as initialized as soon as it is built, although tile URLs stay
        // unavailable until a tile source exists.
        needsInit = false // initialized
        this@AtlTileCacheInfo.fallbackUrl = fallbackUrl
        // Created after fallbackUrl is assigned, so the resolver and createTileSource see the same
        // fallback.
        urlProvider = TileServerResolver(this, atlId, fallbackUrl)
    }

    /**
     * Lets callers that cannot take null get "" instead, for example while the lookup has not
     * finished.
     */
    fun getTileUrlOrEmpty(tx: Long, ty: Long, zoomLevel: Int): String {
        return getTileUrl(tx, ty, zoomLevel) ?: ""
    }

    /**
     * Subclasses call this first and append urlSuffix only when the result is not null.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return tileSource?.let {
            return it.buildTileUrl(tx, ty, zoomLevel)
        }
    }

    fun isLocalAvailable(): Boolean {
        return urlProvider.needsFetch
    }

    /**
     * The callback goes straight to the resolver, and the resolver's Boolean is returned
     * unchanged.
     */
    override fun fetchTileSource(context: Context, callback: LayerCallback): Boolean {
        return urlProvider.fetchTileServers(context, callback)
    }

    /**
     * errMsg is not read. A result without a non-blank tileUrl leaves any earlier tileSource in
     * place.
     */
    override fun onResult(errMsg: String) {
        if (!urlProvider.tileUrl.isNullOrBlank()) {
            tileSource = createTileSource()
        }
    }

    /**
     * Unlike onResult, this always rebuilds the source, so a missing tileUrl falls back to
     * fallbackUrl, or clears tileSource when both are missing.
     */
    override fun onDone() {
        tileSource = createTileSource()
    }

    protected open fun createTileSource(): TileSourceInfo? {
        val baseURL = urlProvider.tileUrl ?: fallbackUrl
        return if (baseURL != null) {
            TileSourceFactory.createUrlProvider("osm", baseURL)
        } else {
            Logger.logDebug("AtlTileCacheInfo: baseURL is null !!!")
            null
        }
    }


    /**
     * Contour lines overlay.
     */
    class AtlContourLinesOverlay : AtlTileCacheInfo(StringRes.contour_lines, "olConourLines", ".atlp", 14, true, true, "atlOlCl", null) {
        init {
            // Together with maxZoom 14, the contour overlay covers zoom levels 9 to 14 only.
            minZoomLevel = 9
        }
    }

    /**
     * Hillshading overlay, cached locally, with no fallback URL, so it gets tiles only from a
     * successful lookup.
     */
    class AtlHillshadingOverlay : AtlTileCacheInfo(StringRes.hillshading, "HillshadingV3", ".atlp", 15, true, true, "atlhll", null)

    /**
     * An object that represents the OpenStreetMap (Mapnik) tile cache.
     */
    open class AtlOSMMapnikTileCacheInfo : AtlTileCacheInfo(StringRes.osm_mapnik, "OsmMapnik", ".png", 18, true, false, "osm", System.getProperty("mapapp.osm.url") ?: "http://203.0.113.10/osm/") { // the property points the fallback at a stand-in

        /**
         * Appends the lookup's suffix, which is empty when the lookup gave none, to the URL built
         * by the tile source.
         */
        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            val baseURL = super.getTileUrl(tx, ty, zoomLevel) ?: return null
            return baseURL + urlSuffix
        }

        override fun createView(ctx: Context, rootView: ViewGroup?, inflater: LayoutInflater): View {
            val ret = inflater.inflate(R.layout.osm_attribution, rootView, false)
            val tv = ret.findViewById<TextView>(R.id.tv_copyright)
            tv.text = "© OpenStreetMap"
            val tosTV = ret.findViewById<TextView>(R.id.tv_terms)
            tosTV.text = HtmlTextUtils.toSpanned("<a href=\"$attributionUrl\">(Terms)</a>")
            tosTV.isClickable = true
            // Without LinkMovementMethod the anchor in the spanned text would show but not respond
            // to taps.
            tosTV.movementMethod = LinkMovementMethod.getInstance()
            return ret
        }

        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(LinkInfoItem(context.getString(StringRes.osm_copyright), attributionUrl))
        }

        private val attributionUrl = "https://openstreetmap.org/copyright"
    }

    class AtlOpenSeaMapTiledOverlayCacheInfo :
        AtlTileCacheInfo(StringRes.open_sea_map, "OpenSeaMap", ".png", 17, true, "oseam", "http://t1.openseamap.org/seamark/") {
        /**
         * The six-argument constructor makes this a non-overlay layer, so setOverlay(true)
         * switches it to an overlay. It also hides it below zoom 11.
         */
        init {
            minZoomLevel = 11
            setOverlay(true)
        }

        /**
         * Same suffix handling as the Mapnik layer.
         */
        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            val baseURL = super.getTileUrl(tx, ty, zoomLevel) ?: return null
            return StringBuilder(baseURL).append(urlSuffix).toString()
        }

        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(UrlInfoItem("http://map.openseamap.org/legend.php?page=harbour"))
        }
    }

    /**
     * Thunderforest OpenCycleMap tile cache.
     */
    class OCMTCInfo :
        ThunderforestTileCacheInfo(StringRes.open_cycle_map, "OpenCycle", 18, "tfOcm", "https://tile.thunderforest.com/cycle") {
        /**
         * Attribution is a single link item built from a string resource, with no URL.
         */
        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(LinkInfoItem(context.getString(StringRes.open_cycle_map_attribution)))
        }
    }

    class OutdoorsTCInfo : ThunderforestTileCacheInfo(StringRes.outdoors, "TfOutdoors", 18, "tfOutd", "https://tile.thunderforest.com/outdoors") {
        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(LinkInfoItem(context.getString(StringRes.outdoors_attribution)))
        }
    }

    class LandscapeTCInfo : ThunderforestTileCacheInfo(StringRes.landscape, "TFLandscape", 18, "tfLS", "https://tile.thunderforest.com/landscape/") {
        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(LinkInfoItem(context.getString(StringRes.landscape_attribution)))
        }
    }

    /**
     * Tile cache for OpenTopoMaps.
     *
     */
    class OpenTopoMapsTileCacheInfo :
        AtlTileCacheInfo(StringRes.open_topo_map, "OpenTopoMap", ".png", 17, "otm", "https://tile.opentopomap.org/") {

        /**
         * The license text shown for this layer, also reused in getInfoItems.
         */
        override fun getLayerInfo(ctx: Context): LayerInfo {
            return LayerInfo(StringRes.open_topo_map_license)
        }

        /**
         * Uses the resolver URL, or fallbackUrl when the resolver has none. Returns null when both
         * are missing.
         */
        override fun createTileSource(): TileSourceInfo? {
            // Same URL order as the base class, but builds an OsmTileSource with a ".png"
            // extension and returns null without logging when no URL exists.
            val baseURL = urlProvider.tileUrl ?: (this as AtlTileCacheInfo).fallbackUrl ?: return null
            return UrlTileSource.OsmTileSource(baseURL, ".png")
        }

        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(
                LayerInfoItem(getLayerInfo(context), "https://opentopomap.org/about#verwendung")
            )
        }
    }

    /**
     * Overlay with cycling routes from Waymarked Trails.
     *
     */
    class WaymarkedTrailsCyclingTiledOverlay :
        AtlTileCacheInfo(StringRes.waymarked_trails_cycling, "WaymarkedTrailsBike", ".png", 18, true, true, "wmkdt_b", "https://tile.waymarkedtrails.org/cycling/") {
        private val trailLayer: TrailLayer = WaymarkedTrailLayer(baseUrl, "bikingtrail")

        /**
         * Appends the lookup's suffix when a URL exists.
         */
        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            val baseURL = super.getTileUrl(tx, ty, zoomLevel) ?: return null
            return StringBuilder(baseURL).append(urlSuffix).toString()
        }

        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(LinkInfoItem(context.getString(StringRes.waymarked_trails_cycling_attribution), "https://www.waymarkedtrails.org"))
        }
    }

    class WaymarkedTrailsHikingTiledOverlay : AtlTileCacheInfo(StringRes.waymarked_trails_hiking, "WaymarkedTrailsHiking", ".png", 18, true, true, "wmkdt_h", "https://tile.waymarkedtrails.org/hiking/") {
        /**
         * Same suffix handling as the cycling overlay.
         */
        override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
            val baseURL = super.getTileUrl(tx, ty, zoomLevel) ?: return null
            return StringBuilder(baseURL).append(urlSuffix).toString()
        }

        override fun getInfoItems(context: Context): List<InfoItem> {
            return listOf(LinkInfoItem(context.getString(StringRes.waymarked_trails_hiking_attribution), "https://www.waymarkedtrails.org"))
        }
    }

    /**
     * Fixes the extension to ".png", caches locally and is never an overlay, so subclasses give
     * only name, cache name, zoom, ID and fallback.
     */
    abstract class ThunderforestTileCacheInfo protected constructor(resId: Int, localCacheName: String, maxZoom: Int, atlId: String, fallbackUrl: String) :
        AtlTileCacheInfo(resId, localCacheName, ".png", maxZoom, true, false, atlId, fallbackUrl) {

        /**
         * Decoded value passed to the tile source; empty if decoding fails.
         */
        private val decodedValue: String
            get() {
                // The getter runs on each read, so every createTileSource call decodes again. A
                // DecodeException is logged and becomes an empty string.
                return try {
                    StringDecoder.decode("WB8HEVAIBgYCExZURQtQEwtZTl0NEl4IQgkPRw1YTlhZQltaR1cPQQwNFwo=", "void")!!
                } catch (e: StringDecoder.DecodeException) {
                    Logger.logException(e)
                    ""
                }
            }

        /**
         * Unlike the base class, this never uses fallbackUrl, so a lookup without a tileUrl gives
         * a null source even though a fallback was given.
         */
        override fun createTileSource(): TileSourceInfo? {
            return urlProvider.tileUrl?.let {
                val baseUrl = urlProvider.tileUrl!!
                UrlTileSource.OsmTileSource(baseUrl, decodedValue)
            } ?: run {
                Logger.logDebug("AtlTileCacheInfo: baseURL is null !!!")
                null
            }
        }
    }
}
