/*
 * Serves as the base for layers backed by one MBTiles file, which is opened read-only as an SQLite
 * database. initialize checks the path, opens the database and wraps it in MbTilesDatabase. It
 * then sets the layer bounds and initial zoom from the file's stored bounds, or from world bounds
 * when the file has none. Subclasses reach the open database through getDatabase.
 */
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

    override fun getDisplayName(): String = formatName

    private var dbHelper: MbTilesDatabase? = null
    override var minZoomLevel: Int = dbHelper?.minZoom ?: 0
    override var maxZoomLevel: Int = dbHelper?.maxZoom ?: 0

    private var database: SQLiteDatabase? = null

    /**
     * For configs other than TileLayerConfig, the database stays unopened and getDatabase returns
     * null.
     */
    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, errorLog: ErrorLog?) {
        super.initialize(ctx, initConfig, errorLog)

        if (initConfig is VectorTileLayer.TileLayerConfig) {
            // A null asset name is logged, and initialization returns without opening anything.
            val file = initConfig.assetName ?: run {
                errorLog?.addError(ctx.getString(CommonStrings.FILE_NOT_FOUND), "The file is null")
                return
            }
            val f = File(file)
            // A missing file is logged and initialization stops before openDatabase.
            if (!f.exists()) {
                errorLog?.addError(ctx.getString(CommonStrings.FILE_NOT_FOUND), "The give file does not exist!")
                return
            }
            // An exception from openDatabase is not caught here and reaches the caller.
            database = SQLiteDatabase.openDatabase(f.absolutePath, null, SQLiteDatabase.OPEN_READONLY)

            dbHelper = MbTilesDatabase(database!!)
            // Bounds stored in the file take priority, and worldBounds is used only when they are
            // null.
            val bounds = dbHelper!!.bounds ?: dbHelper!!.worldBounds
            bounds.let {
                this.bounds = it
                setInitialZoom(it)
            }
        }
    }

    /**
     * The tile source receives only the file, not the database opened in initialize.
     */
    override fun openSource(ctx: Context, mapFile: File, projectionRegistry: CrsSupport): BaseItem {
        return MbTilesTileSource(mapFile)
    }

    /**
     * The zoom limits hold whatever these setters last stored, and the getters below read them
     * back.
     */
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

    /**
     * Returns null until initialize has opened the file.
     */
    protected fun getDatabase() = database
}
