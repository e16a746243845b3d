package app.maprender

import android.app.Application
import android.content.Context
import app.geo.Logger
import app.geo.getErrorMessage
import app.map.labeling.LabelingRenderer
import app.map.labeling.StorageWarningDialogFragment
import app.tiles.FileTileSource
import app.tiles.InMemoryTileCache
import app.tiles.KeyCache
import app.tiles.MapFileSource
import app.tiles.MapSource
import app.tiles.MtRunnable
import app.tiles.RenderThemeSource
import app.tiles.TileBounds
import app.tiles.TileCache
import com.miberen.mapapp.AbstractDownloader
import com.miberen.mapapp.ActivityResultHandler
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Renders tiles from a map file into output files, using the theme and text scale from the given
 * config.
 */
class TileRenderJob(ctx: Context, mapFile: File, renderConfig: RenderThemeConfig) : AbstractDownloader() {

    private val appContext = ctx.applicationContext

    private var textScale = 1f
    private val mapSource: MapSource = MapFileSource(mapFile)

    init {
        // The graphic factory must exist before any renderer or MtRunnable is built below.
        AndroidGraphicFactory.createInstance(appContext as Application)
    }

    private val tileCache = TileCache().apply { setFixedTileSize(256) }

    private var lastThemePath: String? = null
    private var renderer: MtRunnable? = null

    @Throws(IOException::class)
    private fun createTileSource(context: Context, str: String): RenderThemeSource {
        return AssetStream(context, "", str)
    }

    /**
     * Rebuilds the theme renderer only when the theme path changes, so a change of asset/file flag
     * alone on the same path is not picked up. Text scale is refreshed on every call.
     */
    override fun onStart(ctx: Context, config: ActivityResultHandler) {
        val renderConfig = config as RenderThemeConfig
        textScale = renderConfig.textScale
        try {
            val renderTheme = renderConfig.renderTheme
            // lastThemePath is set only after a successful build, so a failed theme is retried on
            // the next start.
            if (renderTheme.themeFilePath != lastThemePath) {
                val renderThemeSrc: RenderThemeSource = if (renderTheme.isAssetTheme) {
                    createTileSource(ctx, renderTheme.themeFilePath)
                } else {
                    FileTileSource(File(renderTheme.themeFilePath))
                }
                val themeRenderer = MtRunnable(AndroidGraphicFactory.INSTANCE, renderThemeSrc, tileCache)
                themeRenderer.run()
                renderer = themeRenderer
                lastThemePath = renderTheme.themeFilePath
            }
        } catch (e: Exception) {
            Logger.logException(e)
            listener?.onMessage(e.getErrorMessage(ctx))
        }
    }

    private val renderEngine: LabelingRenderer

    /**
     * Declared after the other fields so tileCache and mapSource are initialised before onStart
     * uses them.
     */
    init {
        onStart(appContext, renderConfig)
        val tileCnt = ScreenTiles.tileCount(appContext)
        val tileKeyCache: KeyCache = TileKeyCache(tileCnt)
        val jobResultCache = InMemoryTileCache(tileCnt)
        renderEngine = LabelingRenderer(mapSource, AndroidGraphicFactory.INSTANCE, tileKeyCache, jobResultCache, true, true, null)
    }

    /**
     * Synchronized because rendering shares the tile cache and renderer.
     */
    @Synchronized
    override fun onProgress(x: Long, y: Long, zoom: Int, outFile: File): Boolean {
        val tileBounds = TileBounds(x.toInt(), y.toInt(), zoom.toByte(), 256)

        // Tiles outside the map's coverage are skipped without creating any file.
        if (!mapSource.supportsTile(tileBounds)) {
            return false
        }

        // Writing to a temp file and renaming means a partial write never appears under the output
        // name.
        val tempFile = tempFileFor(outFile)
        try {
            val task = StorageWarningDialogFragment(tileBounds, mapSource, renderer, tileCache, textScale, false, false)
            renderEngine.executeJob(task)?.let { tileBmp ->
                FileOutputStream(tempFile).use {
                    tileBmp.compress(it)
                }
                Logger.logMessage("rendered tile: $tileBounds")
                Logger.logMessage("         file: ${outFile.absolutePath}")
                tempFile.renameTo(outFile)
                return true
            }
            return false
        } catch (e: Exception) {
            outFile.delete()
            tempFile.delete()
            Logger.logException(e)
            return false
        }
    }
}
