/*
 * Renders map tiles from a mapsforge map file into image files for the downloader base class.
 * Construction creates the graphic factory, loads the render theme through onStart and then builds
 * a DatabaseRenderer. The renderer's cache keeps no bitmaps and is sized from the screen's tile
 * count. Each onProgress call renders one tile into a temporary file and renames it over the
 * output file. A later onStart call picks up a new theme path or text scale.
 */
package app.maprender

import android.app.Application
import android.content.Context
import app.geo.Logger
import app.geo.getErrorMessage
import com.miberen.mapapp.AbstractDownloader
import com.miberen.mapapp.ActivityResultHandler
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.datastore.MapDataStore
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.labels.TileBasedLabelStore
import org.mapsforge.map.layer.renderer.DatabaseRenderer
import org.mapsforge.map.layer.renderer.RendererJob
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.reader.MapFile
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TileRenderJob(ctx: Context, mapFile: File, renderConfig: RenderThemeConfig) : AbstractDownloader() {

    private val appContext = ctx.applicationContext

    /**
     * Copied from the config in onStart and passed to every RendererJob.
     */
    private var textScale = 1f
    private val mapSource: MapDataStore = MapFile(mapFile)

    init {
        // The graphic factory must exist before any renderer or RenderThemeFuture is built below.
        AndroidGraphicFactory.createInstance(appContext as Application)
    }

    /**
     * The fixed tile size matches the 256 used for the Tile built in onProgress.
     */
    private val displayModel = DisplayModel().apply { setFixedTileSize(256) }

    /**
     * It starts as null, so the first onStart always builds a theme.
     */
    private var lastThemePath: String? = null
    private var renderThemeFuture: RenderThemeFuture? = null

    @Throws(IOException::class)
    private fun createRenderTheme(context: Context, fileName: String): XmlRenderTheme {
        return AssetStream(context, "", fileName)
    }

    /**
     * Rebuilds the render theme only when the theme path changes, so a change of asset/file flag
     * alone on the same path is not picked up. Text scale is refreshed on every call.
     */
    override fun onStart(ctx: Context, config: ActivityResultHandler) {
        val renderConfig = config as RenderThemeConfig
        textScale = renderConfig.textScale
        try {
            val renderTheme = renderConfig.renderTheme
            if (renderTheme.themeFilePath != lastThemePath) {
                val renderThemeSrc: XmlRenderTheme = if (renderTheme.isAssetTheme) {
                    createRenderTheme(ctx, renderTheme.themeFilePath)
                } else {
                    ExternalRenderTheme(File(renderTheme.themeFilePath))
                }
                val themeFuture = RenderThemeFuture(AndroidGraphicFactory.INSTANCE, renderThemeSrc, displayModel)
                // run parses the theme on the calling thread, so the future is complete before any
                // RendererJob uses it.
                themeFuture.run()
                renderThemeFuture = themeFuture
                lastThemePath = renderTheme.themeFilePath
            }
        } catch (e: Exception) {
            Logger.logException(e)
            listener?.onMessage(e.getErrorMessage(ctx))
        }
    }

    private val renderEngine: DatabaseRenderer

    /**
     * Declared after the other fields so displayModel and mapSource are initialised before onStart
     * uses them.
     */
    init {
        onStart(appContext, renderConfig)
        // A 1080x1920 screen gives 5 by 8, so 40 for both the cache capacity and the label store.
        val tileCnt = ScreenTiles.tileCount(appContext)
        val tileKeyCache: TileCache = TileKeyCache(tileCnt)
        val labelStore = TileBasedLabelStore(tileCnt)
        renderEngine = DatabaseRenderer(mapSource, AndroidGraphicFactory.INSTANCE, tileKeyCache, labelStore, true, true, null)
    }

    /**
     * Synchronized because rendering shares the display model and the render theme.
     */
    @Synchronized
    override fun onProgress(x: Long, y: Long, zoom: Int, outFile: File): Boolean {
        // x and y are narrowed to Int and zoom to Byte, so values outside those ranges wrap.
        val tile = Tile(x.toInt(), y.toInt(), zoom.toByte(), 256)

        // A tile outside the map's coverage returns false and leaves outFile untouched.
        if (!mapSource.supportsTile(tile)) {
            return false
        }

        // The bitmap is written to a temporary file first, so outFile is replaced only after the
        // whole image has been written.
        val tempFile = tempFileFor(outFile)
        try {
            val job = RendererJob(tile, mapSource, renderThemeFuture, displayModel, textScale, false, false)
            renderEngine.executeJob(job)?.let { tileBmp ->
                FileOutputStream(tempFile).use {
                    tileBmp.compress(it)
                }
                Logger.logMessage("rendered tile: $tile")
                Logger.logMessage("         file: ${outFile.absolutePath}")
                tempFile.renameTo(outFile)
                return true
            }
            return false
        } catch (e: Exception) {
            // Any failure removes both the output file and the temporary file and reports false.
            outFile.delete()
            tempFile.delete()
            Logger.logException(e)
            return false
        }
    }
}
