package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.AnnotationItem
import geo2.BoundingBox
import projection.TileProjection
import java.io.File

/**
 * Basic class for tiled map layers. This class provides the basic properties
 * of a tiled map layer. This may be extended for custom layer implementations.
 */
open class TiledMapLayer {

    /**
     * The callback for [TiledMapLayer] operations.
     */
    interface LayerCallback {
        /** Various error codes. */
        enum class ErrorCode {
            ERR_NO_NETWORK_RETRY,
            ERR_UNKNOWN,
            ERR_NO_TILESERVER_URL_USING_FALLBACK
        }

        /**
         * Called from the layer if an error occurred.
         *
         * @param layer The layer that received the error.
         * @param errCode The error code. See [ErrorCode] for all possible codes.
         * @param msg A message.
         */
        fun onLayerError(layer: TiledMapLayer, errCode: ErrorCode, msg: String?)

        /**
         * Called from the layer when loading has completed.
         *
         * @param layer The layer.
         * @param msg A message.
         */
        fun onLayerReady(layer: TiledMapLayer, msg: String?)
    }

    /**
     * Retry settings of a layer.
     */
    class RetryConfig(

        val maxRetries: Int,

        val fallback: Boolean = false
    )

    /**
     * The basic configuration for the layer.
     */
    open class LayerConfig(
            /** The base URL for online loading. */
            val baseUrl: String,
            /** A label to display on the UI. */
            val label: String,
            /** The path to the cache. */
            val cacheDir: String?,
            /** The file extension. */
            val imgFileExt: String?,
            /** The min zoom level. */
            val minZoomLevel: Int,
            /** The max zoom level. */
            val maxZoomLevel: Int,
            /** The tile size in pixel. */
            val tileSize: Int,
            /** `True`if the layer's data may be cached. */
            val cacheable: Boolean,
            /** `True`, if this is a tiled overlay. */
            val tiledOverlay: Boolean
    )

    /**
     * The layer type enumeration.
     */
    enum class LayerType {

        /**
         * Layer is a base layer only.
         */
        BaseLayer,

        /**
         * Layer is for overlays only.
         */
        Overlay,

        /**
         * Base layer that can also be used as overlay.
         */
        BaseLayerAndOverlay
    }

    /**
     * Enumeration for the retrieve modes.
     */
    enum class RetrieveMode {

        /**
         * No tile retrieval.
         */
        None,

        /**
         * Tile retrieval.
         */
        TileRetrieve
    }

    /**
     * Enumeration for the retry modes.
     */
    enum class RetryMode {

        /**
         * Endless retries.
         */
        Endless,

        /**
         * No retry.
         */
        NoRetry
    }

    companion object

    /** The type of the layer. See [LayerType] for some hints. */
    var layerType = LayerType.BaseLayer

    /** The label to display on the user interface. */
    protected var label: String = ""
        /**
         * The setter is private, so initialize in this class is the only place that changes label.
         */
        private set

    var isVisible: Boolean = false
        private set

    /** Res ID of the label to be used on the UI. */
    private var labelResId = -1

    /** The base URL of the tile source. */
    open var baseUrl: String? = null

    /** `True`, if this layer is a tiled overlay. */
    var tiledOverlay: Boolean = false

    /** The file extension for the (online) files. */
    open var imgFileExt: String? = null
        protected set

    /** The minimum zoom level of the layer. */
    open var minZoomLevel: Int = 0

    /** The maximum zoom level of the layer. */
    open var maxZoomLevel: Int = 0

    var layerIndex: Int = 0
        protected set

    var isReady: Boolean = false
        get() = field || initialized // a layer that fetches no tile source is ready once initialized
        protected set

    var isRetryable: Boolean = false
        protected set

    /** Projection of the layer, set by subclasses. */
    var projection: TileProjection? = null
        protected set

    open var isTransparent: Boolean = false

    /** Upper limit for the bitmap dimensions. */
    open val maxBitmapSize: Int = 8192

    var expirationTime: Long = -1

    /** The zoom level a map first shows this layer at, chosen by [setInitialZoom]; -1 while none is chosen. */
    var initialZoomLevel: Int = -1
        private set

    /** Chooses [initialZoomLevel]: the highest zoom level at which the whole of bbox still fits into one tile. */
    fun setInitialZoom(bbox: BoundingBox) {
        val span = bbox.longitudeSpan()
        var zoom = if (span > 0) kotlin.math.floor(kotlin.math.log2(360.0 / span)).toInt() else maxZoomLevel
        if (maxZoomLevel > 0) zoom = zoom.coerceAtMost(maxZoomLevel)
        initialZoomLevel = zoom.coerceAtLeast(minZoomLevel)
    }

    /**
     * This is the inverse of needsInit. The parameterised constructor never sets needsInit, so
     * those layers count as initialized without calling initialize.
     */
    val initialized: Boolean
        get() = !needsInit

    open var isEnabled: Boolean = true

    var needsInit: Boolean = false
        protected set

    /** The view retrieve mode for tile loading. See [RetrieveMode] for further details. */
    var retrieveMode: RetrieveMode = RetrieveMode.None

    /** The retry mode of the layer implementation. See [RetryMode] for further hints. */
    var retryMode: RetryMode = RetryMode.Endless

    /** The local cache dir for this tile set. */
    var cacheDir: String? = null
        protected set

    /** Flag if the tiles of this layer may be cached. */
    var isCacheable: Boolean = false
        protected set

    protected var attribution: String? = null
        private set

    /**
     * The opacity of the layer.
     */
    var opacity: Float = 100f

    open val isNotCacheable: Boolean
        get() = !isCacheable

    /**
     * Get the copyright string used for a copyright notice on the display.
     * @param ctx [Context] to read resources or settings.
     * @return The copyright text for that layer.
     */
    open fun getCopyright(ctx: Context): String? {
        return null
    }

    /**
     * Get the right retry configuration for the tile layer.
     * @param ctx The Context to access the settings if desired.
     * @return A tile layer retry configuration.
     */
    open fun getRetryConfig(ctx: Context): RetryConfig? {
        return null
    }

    /**
     * Get the layer info as a [LayerInfo].
     *
     * @param ctx [Context]
     */
    open fun getLayerInfo(ctx: Context): LayerInfo? {
        return null
    }

    /**
     * Creates the request for loading the given tile.
     *
     * @param tile The tile to load.
     */
    open fun createTileRequest(tile: TileCacheEntry): TileRendererBase? {
        return TileFileLoadTask(tile)
    }

    /**
     * Calculates a tiles file name: "tilecache/", the cache dir, the zoom level,
     * tileX and tileY, followed by the file extension.
     *
     * @param tileX The tile number on the x axis.
     *
     * @param tileY The tile number on the y axis.
     *
     * @param zoomLevel The zoom level.
     *
     * @return The file name of the tiles file.
     */
    open fun getTileFileName(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // No separator is inserted before imgFileExt, so the extension must carry its own dot. For
        // cacheDir "osm/", zoom 5, x 10, y 12 and ".png", the result is
        // "tilecache/osm/5/10/12.png".
        return buildCachePath(tileX, tileY, zoomLevel).append(imgFileExt).toString()
    }

    /**
     * Returns a one-item list built from the retry configuration, or `null` if there is none.
     * @param ctx [Context] to perform
     */
    open fun getTiles(ctx: Context): List<AnnotationItem>? {
        // This returns null unless a subclass overrides getRetryConfig, since the default
        // configuration is null.
        return getRetryConfig(ctx)?.let { listOf(AnnotationItem(it)) }
    }

    /**
     * Falls back to 3857 as long as no subclass has set projection.
     */
    fun getSrid(): Int {
        return projection?.srid ?: 3857
    }

    /**
     * Retrieve mode. Start the tile retrieve process.
     *
     * @param ctx [Context] for internal use.
     * @param callback A [LayerCallback] to receive messages.
     */
    open fun fetchTileSource(ctx: Context, callback: LayerCallback): Boolean {
        // By default no retrieval is started and false is returned. The callback is never invoked.
        return false
    }

    /**
     * Creates an optional view for the layer; none by default.
     *
     * @param ctx [Context] internal use only.
     */
    open fun createView(ctx: Context, container: ViewGroup?, inflater: LayoutInflater): View? {
        return null
    }

    /**
     * The default constructor of the class. A layer created this way still needs [initialize].
     */
    protected constructor() {
        // Layers built this way report initialized as false until initialize runs.
        needsInit = true
    }

    /**
     * First class constructor.
     *
     * @param baseUrl The base URL of the tile source.
     *
     * @param labelResId The resource ID to use for the label.
     *
     * @param localCacheName The local tile cache name for this tile layer.
     *        Tiles from this layer should go into this.
     *
     * @param imgFileExt The file extension of the images (tiles) loaded from this layer's [baseUrl].
     *
     * @param maxZoomLevel The maximal possible zoom level for this image source.
     *
     * @param tileSize The tiles size in pixel.
     *
     * @param cacheable Set be 'false' if the layer shall not cache any tiles.
     *
     * @param isTiledOverlay Flag if this layer is a "transparent" tiled layer.
     */
    protected constructor(baseUrl: String?, labelResId: Int, localCacheName: String, imgFileExt: String, maxZoomLevel: Int, tileSize: Int = 256, cacheable: Boolean = true, isTiledOverlay: Boolean = false) {
        this.baseUrl = baseUrl
        this.labelResId = labelResId
        // The trailing "/" lets buildCachePath and getLocalTilePath append the zoom directly. For
        // localCacheName "osm", zoom 5, x 10, y 12, the local path is "osm/5/10/12".
        this.cacheDir = StringBuilder(localCacheName).append("/").toString()
        this.maxZoomLevel = maxZoomLevel
        this.imgFileExt = imgFileExt
        // This assigns the property declared at the end of the class.
        this.tileSize = tileSize
        this.isCacheable = cacheable
        this.tiledOverlay = isTiledOverlay
    }

    open fun getLocalizedLabel(ctx: Context): String {
        // A labelResId of -1 means no resource was given. The parameterised constructor sets
        // labelResId but never label, so without a resource the fallback is the empty default.
        return if (labelResId != -1) {
            ctx.getString(labelResId)
        } else {
            label
        }
    }

    /**
     * This is empty for layers created only with a label resource ID, because only initialize
     * assigns label.
     */
    override fun toString(): String {
        return label
    }

    /**
     * @param x The x coordinate of the tile
     * @param y The y coordinate of the tile
     * @param zoomLevel The current zoom level.
     */
    private fun buildCachePath(x: Long, y: Long, zoomLevel: Int): StringBuilder {
        return StringBuilder().apply {
            append("tilecache/")
            append(cacheDir)
            append("$zoomLevel/$x/$y")
        }
    }

    /**
     * Applies the initial configuration to the layer.
     *
     * @param ctx [Context] for internal use.
     * @param initConfig Basic initial configuration
     * @param errorLog An error log for internal use.
     */
    open fun initialize(ctx: Context, initConfig: LayerConfig, errorLog: ErrorLog?) {
        baseUrl = initConfig.baseUrl
        label = initConfig.label
        // A null cacheDir stays null; only a non-null name gets the trailing "/".
        cacheDir = initConfig.cacheDir?.let { StringBuilder(it).append("/").toString() }
        minZoomLevel = initConfig.minZoomLevel
        maxZoomLevel = initConfig.maxZoomLevel
        imgFileExt = initConfig.imgFileExt
        tileSize = initConfig.tileSize
        isCacheable = initConfig.cacheable
        tiledOverlay = initConfig.tiledOverlay
        // Cleared last, so initialized only turns true once every field from initConfig has been
        // applied.
        needsInit = false
    }

    /**
     * By default this returns 0 whatever zoom is passed.
     */
    open fun getMaxZoomLevel(zoom: Int): Int {
        return 0
    }

    /**
     * By default this returns 0 whatever zoom is passed.
     */
    open fun getMinZoomLevel(zoom: Int): Int {
        return 0
    }

    /**
     * Loads a tile.
     *
     * @param tile The tile to load.
     * @param mapTileRetrieverExecutor The queue to asynchronously load the tiles
     * @param loadCallback The load callback.
     *
     * @return The load job, or `null`.
     */
    open fun loadTile(tile: TileCacheEntry, mapTileRetrieverExecutor: TileDownloader, loadCallback: ViewListener): TileLoadJob? {
        return null
    }

    /**
     * Get the local file path to the tile with the given coordinates and zoom.
     * @param tileX The x coordinate of the tile
     * @param tileY The y coordinate of the tile
     * @param zoomLevel The current zoom level.
     */
    open fun getLocalTileName(tileX: Long, tileY: Long, zoomLevel: Int): String {
        // Unlike getTileFileName, this path has no "tilecache/" prefix and no file extension.
        return StringBuilder().apply {
            append(cacheDir)
            append("$zoomLevel/$tileX/$tileY")
        }.toString()
    }

    /**
     * The key under which the tile is requested; by default its remote URL.
     */
    open fun getTileKey(tileX: Long, tileY: Long, zoom: Int): String? = getTileUrl(tileX, tileY, zoom)

    /**
     * Get the REMOTE tile URL for further downloads.
     * @param tx The tile number on the x axis.
     *
     * @param ty The tile number on the y axis.
     *
     * @param zoomLevel The zoom level.
     *
     * @return The remote tile URL.
     */
    open fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        // The zoom is appended to baseUrl with no separator, so baseUrl must end with "/". For
        // "B/", zoom 5, tx 10, ty 12, the result is "B/5/10/12".
        return StringBuilder().apply {
            append(baseUrl)
            append("$zoomLevel/$tx/$ty")
        }.toString()
    }

    /**
     * The writer that renders this layer's tiles into files on the device; online layers have none.
     */
    open fun getTileWriter(ctx: Context): DownloadListener? = null

    /**
     * Whether tile downloads of this layer use the downloader's own SSL context; by default they don't.
     */
    open fun useCustomSslContext(): Boolean = false

    /** Whether the tiles of this layer may be rendered on several threads at once (4 instead of 1). */
    open fun supportsConcurrentRendering(): Boolean = false

    /** Horizontal shift in pixels of this layer's tile grid at the given zoom level; none by default. */
    open fun getPixelOffsetX(zoom: Int): Int = 0

    /** Vertical shift in pixels of this layer's tile grid at the given zoom level; none by default. */
    open fun getPixelOffsetY(zoom: Int): Int = 0

    /** How many levels this layer's zoom numbering is ahead of the EPSG:3857 levels; 0 by default. */
    open val zoomLevelOffset: Int = 0

    /**
     * Resets the layer; does nothing by default.
     */
    open fun onReset() {
    }

    /**
     * @param ctx [Context]
     * @param f The cache file to check.
     */
    open fun isInvalidTileFile(ctx: Context, f: File): Boolean {
        // By default no cache file is treated as invalid.
        return false
    }

    /**
     * Although declared last, this initializer runs before either constructor body, so the
     * tileSize passed to the constructor is kept and not reset to 256.
     */
    var tileSize: Int = 256

    /** The id of the row this layer was loaded from in the layer database, -1 if none. */
    var layerId: Long = -1L

    /** The name the built-in layers' callers give [fetchTileSource]. */
    fun prepareCache(ctx: Context, callback: LayerCallback): Boolean = fetchTileSource(ctx, callback)

    /** Marks the layer as a tiled overlay ([tiledOverlay]). */
    fun setOverlay(overlay: Boolean) { tiledOverlay = overlay }

    /** The entries of the layer's information list (attribution, legend, licence); none by default. */
    open fun getInfoItems(context: Context): List<info.InfoItem> = emptyList()
}
