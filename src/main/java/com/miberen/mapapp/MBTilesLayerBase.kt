package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import mbtiles.MbTilesDatabase
import strings.CommonStrings

/**
 * Layer base for MBTiles.
 */
abstract class MBTilesLayerBase : VectorTileLayer(), UserAddedLayer {

    override val supportedExtensions: Array<String> = arrayOf(".mbtiles")
    private val formatName: String = "MBTiles"

    private var dbHelper: MbTilesDatabase? = null
    /**
     * dbHelper is still null during construction, so both zoom limits start at 0 until set through
     * the setters.
     */
    private var minZoomLevel: Int = dbHelper?.minZoom ?: 0
    private var maxZoomLevel: Int = dbHelper?.maxZoom ?: 0

    private var database: SQLiteDatabase? = null

    override fun initLayer(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initLayer(ctx, initConfig, errorLog)

        if (initConfig is VectorTileLayer.Config) {
            val file = initConfig.path ?: run {
                errorLog?.addError(ctx.getString(CommonStrings.FILE_NOT_FOUND), "The file is null")
                return
            }
            val f = File(file)
            // A missing file is only logged here; openDatabase below still runs and throws for it.
            if (!f.exists()) {
                errorLog?.addError(ctx.getString(CommonStrings.FILE_NOT_FOUND), "The give file does not exist!")
            }
            database = SQLiteDatabase.openDatabase(f.absolutePath, null, SQLiteDatabase.OPEN_READONLY)

            dbHelper = MbTilesDatabase(database!!)
            // Falls back to world bounds when the file declares none, so bounds and the initial
            // zoom are always set.
            val bounds = dbHelper!!.bounds ?: dbHelper!!.worldBounds
            bounds.let {
                this.bounds = it
                setInitialZoom(it)
            }
        }
    }

    override fun openSource(ctx: Context, mapFile: File, projectionRegistry: CrsSupport): TileSource {
        return MbTilesTileSource(mapFile)
    }

    override fun setMinZoom(i: Int) {
        this.minZoomLevel = i
    }

    override fun setMaxZoom(i: Int) {
        this.maxZoomLevel = i
    }

    override fun getMinZoom(): Int {
        return minZoomLevel
    }

    override fun getMaxZoom(): Int {
        return maxZoomLevel
    }

    protected fun getDatabase() = database
}
