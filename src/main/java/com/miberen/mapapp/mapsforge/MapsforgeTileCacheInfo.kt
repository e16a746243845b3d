package com.miberen.mapapp.mapsforge

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ActivityResultHandler
import com.miberen.mapapp.BaseItem
import com.miberen.mapapp.CrsSupport
import com.miberen.mapapp.DownloadListener
import com.miberen.mapapp.ErrorLog
import com.miberen.mapapp.LocalRenderedTileLayer
import com.miberen.mapapp.SourceCheck
import com.miberen.mapapp.TiledMapLayer
import app.geo.Logger
import geo2.BoundingBox
import mapheader.MapInfo
import mapreader.MapDataFile
import app.maprender.RenderThemeConfig
import app.maprender.TileRenderJob
import java.io.File

/**
 * Layer that renders tiles locally from a Mapsforge ".map" file; the rendered tiles are stored
 * with the extension in this.extension.
 */
class MapsforgeTileCacheInfo : LocalRenderedTileLayer() {

    /**
     * Bounds are not set from outside; getDefaultBounds answers from assetItem or the whole world
     * instead.
     */
    override fun setBounds(value: BoundingBox) {}
    private var tileSource: DownloadListener? = null
    private var renderConfig: RenderThemeConfig? = null
    private var mapFile: File? = null
    private var extension: String? = null
    private val extensions = arrayOf(".map")
    private val providerName = "Mapsforge"

    init {
        setTransparent(true)
        extension = ".png"
    }

    override fun inflateView(activity: Activity, inflater: LayoutInflater): View? {

        // The listener only runs once a tile source exists; without one, a theme change has
        // nothing to re-render and is dropped.
        renderConfig?.setListener(object : ActivityResultHandler.ResultListener {
            override fun onSelect(ctx: Context, configNameSuggestion: String) {
                if (tileSource == null) return
                // Raising minModified to now marks every tile rendered earlier as stale, so the
                // new theme shows instead of cached tiles.
                minModified = System.currentTimeMillis()
                tileSource!!.onStart(ctx, renderConfig!!)
                configChangedListener?.onSelect(ctx, configNameSuggestion)
            }

            override fun onMessage(errMsg: String) {}
        })

        // Returns null when init has not run yet, because renderConfig is only created there.
        return renderConfig?.createView(activity, inflater)
    }

    override fun createRenderer(): ActivityResultHandler? {
        return renderConfig
    }

    override fun init(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.init(ctx, initConfig, errorLog)

        // The cast throws ClassCastException for any other config type; this layer needs the file
        // and the saved theme state.
        val localRenderInitConfig = initConfig as LocalRenderedTileLayer.LocalRenderedInitConfig
        minZoom = 0
        mapFile = localRenderInitConfig.getFile()
        // The attribution string carries the saved theme state, which is restored into the new
        // RenderThemeConfig.
        renderConfig = RenderThemeConfig(ctx).apply { loadState(localRenderInitConfig.getAttribution()) }
    }

    override fun setExtension(extension: String) {
        this.extension = extension
    }

    override fun supportedExtensions(): Array<String> {
        return extensions
    }

    override fun openSource(ctx: Context, mapFile: File, projectionRegistry: CrsSupport): BaseItem {
        return MapFileSource(mapFile)
    }

    override fun getDisplayName(): String {
        return providerName
    }

    override fun getExtension(): String? {
        return extension
    }

    override fun getDefaultBounds(): BoundingBox {
        // Falls back to the whole world when no asset bounds are known.
        return assetItem ?: BoundingBox.world()
    }

    override fun createTileSource(ctx: Context): DownloadListener? {
        // Reads localFile, not the mapFile field set in init, so both must point at the same file.
        val mapFile = this.localFile ?: throw IllegalStateException("map file is null!!")

        if (renderConfig == null) throw IllegalStateException("renderConfig is null!!")

        // The render job is built once and reused; a failed build leaves it null, so the next call
        // tries again.
        if (tileSource == null) {
            tileSource = try {
                TileRenderJob(ctx, mapFile, renderConfig!!)
            } catch (e: Exception) {
                Logger.logException(e)
                null
            }
        }

        return tileSource
    }

    /** Source item describing a single map file by its header info. */
    private class MapFileSource(mapFile: File) : BaseItem() {
        private var mapInfo: MapInfo? = null
        private var status: SourceCheck.Result

        init {
            status = try {
                mapInfo = readMapInfo(mapFile)
                if (mapInfo == null) {
                    SourceCheck.Result(false, "File info can not be read: " + mapFile.absolutePath)
                } else {
                    SourceCheck.Result()
                }
            } catch (e: Exception) {
                SourceCheck.Result(false, e.message)
            }
        }

        private fun readMapInfo(file: File?): MapInfo {
            if (file == null) throw IllegalArgumentException("Map file must not be null !!")
            // A missing path also fails isFile, so both cases give the same message.
            if (!file.isFile || !file.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }
            return MapDataFile(file).info
        }

        override fun getDefaultZoom(): Int {
            return 12
        }

        override fun getBounds(): BoundingBox? {
            val info = mapInfo
            return if (info != null) {
                val bounds = info.boundingBox
                BoundingBox(bounds.minLatitude, bounds.minLongitude, bounds.maxLatitude, bounds.maxLongitude)
            } else {
                null
            }
        }

        override fun getProjectionName(): String? {
            return mapInfo?.projectionName
        }

        override fun getStatus(): SourceCheck.Result {
            return status
        }
    }
}
