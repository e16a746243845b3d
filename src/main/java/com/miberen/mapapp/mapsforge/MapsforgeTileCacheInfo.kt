/*
 * Registers Mapsforge ".map" files as a locally rendered, transparent tile layer whose tiles are
 * drawn from a render theme. initialize must run first: it stores the map file and builds the
 * RenderThemeConfig that inflateView, createRenderer and getTileWriter read. getTileWriter creates
 * one TileRenderJob on first use and keeps it. When the user picks a new theme in the inflated
 * view, that same job is restarted. MapFileSource reads a file's header once and reports its
 * bounds, projection name and whether it could be read.
 */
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
import com.miberen.mapapp.MapFileFormat
import com.miberen.mapapp.TiledMapLayer
import app.geo.Logger
import geo2.BoundingBox
import org.mapsforge.map.reader.header.MapFileInfo
import org.mapsforge.map.reader.MapFile
import app.maprender.RenderThemeConfig
import app.maprender.TileRenderJob
import java.io.File

class MapsforgeTileCacheInfo : LocalRenderedTileLayer() {

    /**
     * Reads always go through getDefaultBounds to the source bounds; the setter drops the value,
     * so assigned bounds never stick.
     */
    override var bounds: BoundingBox
        get() = getDefaultBounds()
        set(value) {}
    /**
     * Stays null until getTileWriter builds a job successfully; the theme listener in inflateView
     * checks this field.
     */
    private var renderJob: DownloadListener? = null
    private var renderConfig: RenderThemeConfig? = null
    private var mapFile: File? = null
    private var extension: String? = null
    /**
     * These are the source files the layer accepts, unlike extension, which defaults to ".png".
     */
    private val extensions = arrayOf(".map")
    private val providerName = "Mapsforge"

    init {
        isTransparent = true
        extension = ".png"
    }

    override fun inflateView(activity: Activity, inflater: LayoutInflater): View? {

        // The listener only runs once a render job exists; without one, a theme change has
        // nothing to re-render and is dropped.
        renderConfig?.setListener(object : ActivityResultHandler.ResultListener {
            override fun onSelect(ctx: Context, configNameSuggestion: String) {
                if (renderJob == null) return
                // The timestamp is recorded before the job restarts and before the outer config
                // listener hears of the change.
                setMinModified(System.currentTimeMillis())
                renderJob!!.onStart(ctx, renderConfig!!)
                getConfigChangedListener()?.onSelect(ctx, configNameSuggestion)
            }

            override fun onMessage(errMsg: String) {}
        })

        // Returns null if initialize has not run, because renderConfig is still unset.
        return renderConfig?.createView(activity, inflater)
    }

    override fun createRenderer(): ActivityResultHandler? {
        // Returns the theme config itself, or null before initialize.
        return renderConfig
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)

        // Throws ClassCastException if a caller passes any other LayerConfig.
        val localRenderInitConfig = initConfig as LocalRenderedTileLayer.LocalRenderedInitConfig
        minZoomLevel = 0
        mapFile = localRenderInitConfig.getFile()
        // The theme state is restored from the config's attribution string.
        renderConfig = RenderThemeConfig(ctx).apply { loadState(localRenderInitConfig.getAttribution()) }
    }

    fun setExtension(extension: String) {
        this.extension = extension
    }

    override fun supportedExtensions(): Array<String> {
        return extensions
    }

    override fun openSource(ctx: Context, mapFile: File, projectionRegistry: CrsSupport): BaseItem {
        // ctx and projectionRegistry go unused; all the work happens in MapFileSource's
        // constructor.
        return MapFileSource(mapFile)
    }

    override fun getDisplayName(): String {
        return providerName
    }

    fun getExtension(): String? {
        return extension
    }

    fun getDefaultBounds(): BoundingBox {
        return getSourceBounds()
    }

    override fun getTileWriter(ctx: Context): DownloadListener? {
        // This reads getLocalFile(), not the mapFile field set in initialize; the local val hides
        // that field here.
        val mapFile = getLocalFile() ?: throw IllegalStateException("map file is null!!")

        if (renderConfig == null) throw IllegalStateException("renderConfig is null!!")

        // A failed construction is logged and leaves renderJob null, so the next call tries again
        // instead of caching the failure.
        if (renderJob == null) {
            renderJob = try {
                TileRenderJob(ctx, mapFile, renderConfig!!)
            } catch (e: Exception) {
                Logger.logException(e)
                null
            }
        }

        return renderJob
    }

    /** Source item describing a single map file by its header info. */
    private class MapFileSource(mapFile: File) : BaseItem() {
        private var mapInfo: MapFileInfo? = null
        private var status: MapFileFormat.FormatOption

        init {
            // Every outcome is stored as a FormatOption rather than thrown, so building the source
            // never fails; an exception's message, possibly null, becomes the status text.
            status = try {
                mapInfo = readMapInfo(mapFile)
                if (mapInfo == null) {
                    MapFileFormat.FormatOption(false, "File info can not be read: " + mapFile.absolutePath)
                } else {
                    MapFileFormat.FormatOption()
                }
            } catch (e: Exception) {
                MapFileFormat.FormatOption(false, e.message)
            }
        }

        /** The map file gives no zoom of its own (the add-map screen's min zoom, when not -1): the screen works it out. */
        override fun getId(): Int = -1

        private fun readMapInfo(file: File?): MapFileInfo {
            if (file == null) throw IllegalArgumentException("Map file must not be null !!")
            // A missing or directory path throws here and ends up in the catch above as a failed
            // status.
            if (!file.isFile || !file.exists()) {
                throw IllegalArgumentException("Map file is not a file or does not exist !!")
            }
            return MapFile(file).mapFileInfo
        }

        fun getDefaultZoom(): Int {
            // The zoom is fixed and does not come from the file header.
            return 12
        }

        override fun getLocation(): BoundingBox? {
            val info = mapInfo
            return if (info != null) {
                val bounds = info.boundingBox
                // The header box is passed as max latitude, max longitude, min latitude, min
                // longitude; a file covering lat 54 to 58 and lon 8 to 13 gives (58, 13, 54, 8).
                BoundingBox(bounds.maxLatitude, bounds.maxLongitude, bounds.minLatitude, bounds.minLongitude)
            } else {
                null
            }
        }

        fun getProjectionName(): String? {
            return mapInfo?.projectionName
        }

        override fun getType(): MapFileFormat.FormatOption {
            // The status is computed once at construction, so later changes to the file are not
            // seen.
            return status
        }
    }
}
