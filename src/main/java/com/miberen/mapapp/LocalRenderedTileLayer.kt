/*
 * Base for tile layers whose tiles are drawn from a local file rather than loaded as finished
 * images. initialize requires a LocalRenderedInitConfig and stores its file path. It uses the
 * config's source bounds (the world when none are given) both as source and layer bounds, turns
 * cache use off while rendering, and logs a warning when the file is missing. Subclasses supply
 * the setup view and the renderer. A minimum modification time, once set, marks older cached tiles
 * invalid.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import geo2.BoundingBox
import app.geo.FileUtils
import java.io.File
import java.util.Locale

/**
 * A tile layer rendered from a file on the local file system.
 */
abstract class LocalRenderedTileLayer protected constructor(
    oobTileAssetName: String = "tile_oob_black_256.png"
) : BoundedTileLayer(oobTileAssetName), MapFileFormat {

    /**
     * Stays null when the config carries no file path.
     */
    private var localFile: File? = null

    private var sourceBounds: BoundingBox? = null

    private var configChangedListener: ActivityResultHandler.ResultListener? = null

    /**
     * -1 turns the staleness check in isInvalidTileFile off.
     */
    private var minModified = -1L

    /** Whether the layer paints its tiles itself (rendered on the device) instead of loading finished images. */
    protected var paintTiles = false

    /** Whether tiles already in the cache are used while rendering. */
    protected var useCacheForRendering = true

    /**
     * Runs after the property initializer above, since Kotlin applies them in textual order, so
     * paintTiles ends up true.
     */
    init {
        paintTiles = true
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)

        // Thrown after super.initialize has run but before this class changes any of its fields.
        if (initConfig !is LocalRenderedInitConfig) throw IllegalArgumentException("Init config must be of type LocalRenderedTCInitConfig !")

        this.localFile = initConfig.getFilePath()?.let { File(it) }
        val bounds = initConfig.getSource() ?: BoundingBox.world
        sourceBounds = bounds
        this.bounds = bounds
        // Set false on every initialize, whatever the default of true.
        useCacheForRendering = false

        if (errorLog != null && localFile?.exists() == false) {
            errorLog.addWarning("File not found", "File ${localFile?.absolutePath} could not be found!")
        }
    }

    /**
     * Inflate the UI to set the renderer up.
     */
    abstract fun inflateView(ctx: Activity, layoutInflater: LayoutInflater): View?

    /**
     * Create a renderer object.
     */
    abstract fun createRenderer(): ActivityResultHandler?

    /**
     * Check for outdated file only, if min date is set.
     */
    override fun isInvalidTileFile(ctx: Context, f: File): Boolean {
        // With minModified 1000, a tile file modified at 900 is invalid; with 0 or -1 no file is.
        return minModified > 0 && f.lastModified() < minModified
    }

    protected fun getConfigChangedListener() = configChangedListener

    fun setConfigChangedListener(configChangedListener: ActivityResultHandler.ResultListener) {
        this.configChangedListener = configChangedListener
    }

    fun getSourceBounds(): BoundingBox {
        return sourceBounds ?: BoundingBox.world
    }

    /**
     * @return The file for this layer.
     */
    fun getLocalFile(): File? {
        return localFile
    }

    /**
     * Null, missing or non-file input gives false, as does a name without an extension. A null
     * list from supportedExtensions accepts any extension. Otherwise entries are compared against
     * "." plus the lowercased extension, so "Map.MBTILES" matches ".mbtiles".
     */
    fun hasSupportedExtension(ctx: Context, file: File?): Boolean {
        if (file != null && file.exists() && file.isFile) {
            val ext = FileUtils.getExtension(file.name) ?: return false
            val support = supportedExtensions() ?: return true

            for (each in support) {
                if (each == ".${ext.lowercase(Locale.ROOT)}") {
                    return true
                }
            }
        }

        return false
    }

    fun setMinModified(l: Long) {
        minModified = l
    }

    /**
     * Init config for a [LocalRenderedTileLayer].
     */
    class LocalRenderedInitConfig(
        private val ctx: Context,
        private val filePath: String?,
        label: String,
        private var file: File?,
        minZoom: String?,
        maxZoom: String?,
        private val source: BoundingBox?,
        zoomMin: Int,
        zoomMax: Int,
        tileSize: Int,
        private val attribution: String?,
        private var version: String?,
    ) : TiledMapLayer.LayerConfig(label, label, minZoom, maxZoom, zoomMin, zoomMax, tileSize, cacheable = true, tiledOverlay = false) {
        /**
         * Null when the config has no bounds; initialize then uses the world.
         */
        fun getSource(): BoundingBox? {
            return source
        }

        fun getFile(): File? {
            return file
        }

        fun getAttribution(): String? {
            return attribution
        }

        fun getFilePath() = filePath

        fun setCrsSupport(crsSupport: CrsSupport?) {
            this.crsSupport = crsSupport
        }

        private var crsSupport: CrsSupport? = null
    }
}
