/*
 * Keeps the catalogue of tiled map layers in a SQLite table and turns its rows into live
 * TiledMapLayer instances. The insert methods each write one row per layer kind and read it back
 * through getLayerById; readLayers maps rows to LayerInfo records, and the query methods filter
 * them by the overlay, hidden, cache_intern and user_defined columns. loadLayerCached builds a
 * layer by reflection in createLayer and keeps it in layerCache, under a lock on that map. Each
 * layer gets this object as its callback: a no-network error puts the layer into pendingLayers,
 * and the connectivity receiver asks pending layers to fetch their tile source again until
 * onLayerReady drops them.
 */
package app.bulkdownload

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.BoundedTileLayer
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.ErrorLog
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.LocalRenderedTileLayer
import com.miberen.mapapp.LocalTileCacheLayer
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.VectorTileLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import app.geo.FileUtils
import app.geo.Logger
import geo2.BoundingBox
import org.json.JSONException
import org.json.JSONObject
import mbtiles.MbTilesDatabase
import java.io.File

/**
 * Database of the tiled map layers. Loaded layers are cached; layers that failed
 * for lack of network are attached again when connectivity returns.
 */
class LayerDatabase private constructor(context: Context) : TiledMapLayer.LayerCallback {

    /**
     * Default implementation of the database helper..
     */
    class OpenHelper(ctx: Context) : SQLiteOpenHelper(ctx, "layers.db", null, 6) {

        /**
         * Looked up once per helper; onCreate hands it the freshly created database through
         * initDatabase.
         */
        private val specifics = MapAppSpecificsProvider.getSpecifics(ctx)
        private val appContext = ctx

        /**
         * Runs only when layers.db does not exist yet and creates the table with every column up
         * to schema version 6, so onUpgrade is never applied on top of it. Any SQLException,
         * including one thrown inside initDatabase, is logged rather than rethrown.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS layers ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                            + "label TEXT," // label to show up in the GUI

                            + "desc TEXT," // description for the layer

                            + "category TEXT," // optional category
                            + "class TEXT," // implementing class
                            + "burl TEXT," // base URL for tile requests
                            + "img_ext TEXT,"
                            + "fileSuffix TEXT,"
                            + "lc_name TEXT,"
                            + "lc_path TEXT,"
                            + "tilesize INTEGER DEFAULT 256,"
                            + "min_zoom INTEGER DEFAULT 0,"
                            + "max_zoom INTEGER,"
                            + "bbox TEXT,"
                            + "overlay INTEGER DEFAULT 0,"
                            + "opacity INTEGER DEFAULT 100,"
                            + "req_scheme TEXT,"
                            + "tiling_scheme TEXT,"
                            + "cache_intern INTEGER DEFAULT 0,"
                            + "bulkdownload INTEGER DEFAULT 0,"
                            + "offline INTEGER DEFAULT 0,"
                            + "wms INTEGER DEFAULT 0,"
                            + "crs TEXT,"
                            + "wms_getcaps_url TEXT,"

                            + "vctrmap_src_fpath TEXT," // the local vector map file

                            + "user_defined INTEGER," // 1 if defined by the user, 0 otherwise

                            + "hidden INTEGER DEFAULT 0,"
                            + "order_key INTEGER DEFAULT 0,"

                            + "tcValidTS INTEGER DEFAULT 0," // tile cache validity timestamp

                            + "renderConfigJSON TEXT," // optional tile rendering configuration

                            + "extra TEXT);"
                )

                // the meta table keeps the version and time of the layer set; a newer
                // version from the app specifics triggers an upgrade on startup
                db.execSQL("CREATE TABLE IF NOT EXISTS layers_meta (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, version INTEGER NOT NULL, time INTEGER, sdi TEXT);")

                // Called after both tables exist, so the specifics can write rows into them in the
                // same creation pass.
                specifics.initDatabase(appContext, db)
            } catch (se: SQLException) {
                Logger.logException(se)
            }
        }

        /**
         * Each block tests its own version step, so the steps run one after another: upgrading
         * from 2 to 6 adds vctrmap_src_fpath, then tcValidTS and renderConfigJSON, then desc, then
         * opacity. Upgrading from 4 to 6 runs only the last two steps.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 3 && newVersion >= 3) {
                Logger.logMessage("Upgrading database from version $oldVersion to $newVersion")

                db.execSQL("ALTER TABLE layers ADD COLUMN vctrmap_src_fpath TEXT;")
            }

            if (oldVersion < 4 && newVersion >= 4) {
                // Only this step is wrapped in a transaction, so its two columns are added
                // together or not at all.
                db.beginTransaction()
                try {
                    Logger.logMessage("Upgrading database from version $oldVersion to $newVersion")

                    db.execSQL("ALTER TABLE layers ADD COLUMN tcValidTS INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE layers ADD COLUMN renderConfigJSON TEXT;")

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            if (oldVersion < 5 && newVersion >= 5) {
                Logger.logMessage("Upgrading database from version $oldVersion to $newVersion")

                db.execSQL("ALTER TABLE layers ADD COLUMN desc TEXT;")
            }

            if (oldVersion < 6 && newVersion >= 6) {
                Logger.logMessage("Upgrading database from version $oldVersion to $newVersion")

                // SQLite accepts ADD without the COLUMN keyword, so this adds opacity with a
                // default of 100 for existing rows.
                db.execSQL("ALTER TABLE layers ADD opacity INTEGER DEFAULT 100;")
            }
        }

        companion object
    }

    /**
     * One row of layers_meta as read by readLatestMeta; the constructor compares its version with
     * the specifics' current version.
     */
    class VersionMeta(private val id: Long, val version: Int, val time: Long)

    /**
     * Object holding all relevant values needed to actually load the layer into memory.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class LayerInfo(val id: Long, val label: String, val className: String?) {
        var description: String? = null
        var userDefined: Boolean = false
        /**
         * True for any non-zero overlay value, so both 1 and 2 count as overlay here; layerType
         * tells them apart.
         */
        var overlay: Boolean = false
        var hidden: Boolean = false
        var bulkDownload: Boolean = false
        var cacheIntern: Boolean = false

        var lcName: String? = null
        var burl: String? = null
        var imgExt: String? = null
        var vctrmapSrcPath: String? = null
        var renderConfigJson: String? = null
        var extra: String? = null
        var bbox: BoundingBox? = null

        var minZoom = 0
        var maxZoom = 0
        /**
         * Stays 100 for rows whose overlay value is 0, because readLayers reads the stored opacity
         * only for overlay values above 0.
         */
        var opacity: Float = 100f

        /**
         * Set by readLayers to the enum entry whose ordinal equals the stored overlay value;
         * createLayer copies it onto the layer.
         */
        var layerType = TiledMapLayer.LayerType.BaseLayer

        /**
         * Fixed at 256 for every record; the insert methods write a tilesize column, but
         * readLayers does not fetch it.
         */
        val tileSize = 256

        /**
         * Overwritten by readLayers from the text column crs, keeping 3857 when that column is
         * null or not an integer.
         */
        var crs = 3857

        /**
         * String conversion shows only the GUI label, not the id or class.
         */
        override fun toString(): String {
            return label
        }
    }

    /**
     * Created in init and registered on the application context; set back to null once
     * unregistered, so a second unregister call does nothing.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Opening the writable database here runs OpenHelper.onCreate or onUpgrade before init reads
     * layers_meta, because property initializers and the init block run in declaration order.
     */
    private val database: SQLiteDatabase = OpenHelper(context.applicationContext).writableDatabase

    private val appContext = context.applicationContext

    /**
     * layerCache and pendingLayers are declared below this block, so they are not yet initialized
     * while it runs and it must not touch them.
     */
    init {
        try {
            // Null when layers_meta has no rows, in which case no upgrade is attempted.
            val versionMeta = readLatestMeta()
            if (versionMeta != null) {
                val specifics = MapAppSpecificsProvider.getSpecifics(context)
                val dbCurr = specifics.getDatabaseVersion()
                val dbOld = versionMeta.version
                // Only a newer current version triggers the specifics' upgrade; for example a
                // stored 3 against a current 5 calls upgradeDatabase with 3 and 5, while equal or
                // lower versions do nothing.
                if (dbCurr > dbOld) {
                    specifics.upgradeDatabase(appContext, database, dbOld, dbCurr)
                }
            }
        } catch (se: SQLException) {
            Logger.logException(se)
        }

        // Registered on the application context, so the receiver stays active until the
        // companion's onReset unregisters it.
        connectivityReceiver = ConnectivityReceiver()
        appContext.registerReceiver(
            connectivityReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
    }

    /**
     * Makes sure that a [LayerInfo] with 'excludeLayerId' is not part of the list.
     */
    private fun removeLayerById(
        layerInfos: ArrayList<LayerInfo>,
        excludeLayerId: Long?
    ): ArrayList<LayerInfo> {
        // Removes only the first entry with that id, mutates the given list in place and returns
        // the same list; a null id, or an id not in the list, leaves it unchanged.
        if (excludeLayerId != null) {
            val layerToRemove = layerInfos.find { layerInfo -> layerInfo.id == excludeLayerId }
            if (layerToRemove != null) {
                layerInfos.remove(layerToRemove)
            }
        }
        return layerInfos
    }

    fun readLatestMeta(): VersionMeta? {
        val columns = arrayOf(BaseColumns._ID, "version", "time")

        // The subselect picks the highest version; if several rows share it, the first row the
        // cursor yields is used.
        val selection = "version=(select max(version) from layers_meta)"
        val meta = database.query("layers_meta", columns, selection, null, null, null, null)
        meta.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                val version = cursor.getInt(cursor.getColumnIndex("version"))
                val time = cursor.getLong(cursor.getColumnIndex("time"))
                return VersionMeta(id, version, time)
            }
        }
        // Reached only when layers_meta is empty.
        return null
    }

    /**
     * Check if a layer is visible.
     */
    fun isLayerVisible(id: Long): Boolean {
        // An id with no matching row counts as not visible; a row is visible only when hidden is
        // exactly 0.
        val columns = arrayOf(BaseColumns._ID, "hidden")

        val selection = StringBuilder(BaseColumns._ID).append("=?").toString()
        val selArgs = arrayOf(id.toString())
        val orderBy = StringBuilder(BaseColumns._ID).append(" ASC").toString()
        val layers = database.query("layers", columns, selection, selArgs, null, null, orderBy)
        layers.use { cursor ->
            if (cursor.moveToFirst()) {
                val hiddenFlag = cursor.getInt(cursor.getColumnIndex("hidden"))
                return hiddenFlag == 0
            }
        }
        return false
    }

    /**
     * Stores the ordinal of the chosen type, so readLayers maps the value back to the same enum
     * entry, and resets opacity to 50. An instance already in layerCache is changed too, so it
     * matches the row without being reloaded.
     */
    fun setLayerOverlay(id: Long, overlay: Boolean) {
        val olType =
            if (overlay) TiledMapLayer.LayerType.BaseLayerAndOverlay else TiledMapLayer.LayerType.BaseLayer
        val cv = ContentValues()
        cv.put("overlay", olType.ordinal)
        cv.put("opacity", 50)
        updateLayer(id, cv)
        if (layerCache.containsKey(id)) {
            layerCache[id]?.let {
                it.layerType = olType
                it.opacity = 50f
            }
        }
    }

    /**
     * Receives every layer callback after this object has done its pending-layer bookkeeping; when
     * null, callbacks end here.
     */
    private var listener: TiledMapLayer.LayerCallback? = null

    fun setListener(listener: TiledMapLayer.LayerCallback?) {
        this.listener = listener
    }

    fun setLayerVisible(id: Long, visible: Boolean) {
        // Visibility is stored inverted: 0 means visible and 1 means hidden, which is the value
        // every query excludes with hidden!=1.
        updateIntField(id, "hidden", if (visible) 0 else 1)
    }

    override fun onLayerError(
        tcInfo: TiledMapLayer,
        errCode: TiledMapLayer.LayerCallback.ErrorCode,
        errMsg: String?
    ) {
        // Only the no-network-retry code queues the layer for a refetch on reconnect; every error,
        // queued or not, is then forwarded to the listener.
        if (errCode == TiledMapLayer.LayerCallback.ErrorCode.ERR_NO_NETWORK_RETRY) {
            pendingLayers.add(tcInfo)
        }
        listener?.onLayerError(tcInfo, errCode, errMsg)
    }

    fun setLayerOpacity(id: Long, opacity: Float) {
        // The fraction is truncated, so 75.9 is stored as 75. Unlike setLayerOverlay, this leaves
        // the opacity of any cached instance unchanged.
        updateIntField(id, "opacity", opacity.toInt())
    }

    @Suppress("SameParameterValue")
    private fun updateIntField(id: Long, fieldName: String, value: Int) {
        val cv = ContentValues()
        cv.put(fieldName, value)
        updateLayer(id, cv)
    }

    fun updateLayer(id: Long, values: ContentValues) {
        // Affects at most one row, since _id is the primary key; an unknown id changes nothing and
        // raises no error.
        database.update("layers", values, "_id=?", arrayOf(id.toString()))
    }

    /**
     * Copies the layers.db file found by getDatabasePath into outDir under the same name and
     * returns the new file; the open database itself is not touched.
     */
    fun exportDatabase(outDir: File): File {
        val dbFile = appContext.getDatabasePath("layers.db")
        val copy = File(outDir, "layers.db")
        FileUtils.copyFile(dbFile, copy)
        return copy
    }

    /**
     * Writes an offline, bulk-downloadable row in the Local category for a layer backed by a local
     * vector map, and returns it as read back. The stored class name lets createLayer instantiate
     * the same type later.
     */
    fun insertUserLayer(
        tcInfo: VectorTileLayer,
        vctrMapFile: File?,
        label: String,
        imgExt: String?,
        bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        extra: String?,
        userDefined: Boolean,
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", tcInfo.javaClass.name)
        if (vctrMapFile != null) {
            cv.put("vctrmap_src_fpath", vctrMapFile.absolutePath)
        }
        cv.put("user_defined", if (userDefined) 1 else 0)
        cv.put("label", label)
        if (imgExt != null) {
            cv.put("img_ext", imgExt)
        }
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", tcInfo.tileSize)
        cv.put("cache_intern", 0)
        cv.put("bulkdownload", 1)
        cv.put("offline", 1)
        cv.put("category", "Local")
        if (bbox != null) {
            cv.put("bbox", bbox.serialize())
        }
        if (extra != null) {
            cv.put("extra", extra)
        }

        // insert returns -1 on failure, which matches no row, so the method then returns null.
        val rowId = database.insert("layers", BaseColumns._ID, cv)
        return getLayerById(rowId)
    }

    fun insertWmsLayer(
        ctx: Context,
        wmsLayer: CustomWMSTiledMapLayer,
        addWMSExtra: CustomWMSTiledMapLayer.WmsLayerInfo
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", wmsLayer::class.java.name)
        cv.put("user_defined", 1)
        cv.put("burl", wmsLayer.baseUrl)
        cv.put("bbox", wmsLayer.getDefaultBounds().serialize())
        // Label and lc_name fall back to the layer's own defaults when the extra info leaves them
        // null.
        cv.put("label", addWMSExtra.label ?: wmsLayer.getDefaultLabel(ctx))
        cv.put("lc_name", addWMSExtra.lcName ?: wmsLayer.getDefaultLcName())
        cv.put("img_ext", wmsLayer.getImgExt())
        cv.put("min_zoom", wmsLayer.minZoom)
        cv.put("max_zoom", wmsLayer.maxZoom)
        cv.put("tilesize", wmsLayer.tileSize)
        cv.put("overlay", wmsLayer.isOverlay())
        cv.put("bulkdownload", 1)
        cv.put("category", "WMS")

        // A JSON failure is only logged, and the row is still inserted without extra;
        // createLayer's WMS branch rejects such a row because it requires extra.
        try {
            cv.put("extra", addWMSExtra.toJson())
        } catch (je: JSONException) {
            Logger.logException(je)
        }

        val rowId = database.insert("layers", BaseColumns._ID, cv)
        return getLayerById(rowId)
    }

    fun insertLocalCacheLayer(
        ctx: Context,
        localLayer: LocalTileCacheLayer,
        localCacheDir: File
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", localLayer::class.java.name)
        cv.put("user_defined", 1)
        cv.put("label", localLayer.getLocalizedLabel(ctx))
        // For this layer kind, lc_name holds the absolute path of the cache directory, and
        // createLayer passes it to the LayerConfig unchanged.
        cv.put("lc_name", localCacheDir.absolutePath)
        cv.put("img_ext", localLayer.imgFileExt)
        cv.put("min_zoom", localLayer.minZoomLevel)
        cv.put("max_zoom", localLayer.maxZoomLevel)
        cv.put("tilesize", 256)
        // Not bulk-downloadable, and cache_intern keeps its column default.
        cv.put("bulkdownload", 0)
        cv.put("category", "Cache")

        val rowId = database.insert("layers", BaseColumns._ID, cv)
        return getLayerById(rowId)
    }

    override fun onLayerReady(tcInfo: TiledMapLayer, errMsg: String?) {
        // Once the layer reports ready it leaves the pending set, so later connectivity broadcasts
        // no longer refetch it.
        if (pendingLayers.contains(tcInfo)) {
            pendingLayers.remove(tcInfo)
        }
        listener?.onLayerReady(tcInfo, errMsg)
    }

    fun insertRenderedCacheLayer(
        localRenderedTileCache: LocalRenderedTileLayer,
        vectorMapFile: File,
        label: String,
        bulkDownload: Boolean,
        lcName: String,
        imgTileFExt: String,
        bbox: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        renderConfigJson: String?,
        customExtra: String?
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", localRenderedTileCache::class.java.name)
        cv.put("vctrmap_src_fpath", vectorMapFile.absolutePath)
        cv.put("user_defined", 1)
        cv.put("label", label)
        cv.put("lc_name", lcName)
        cv.put("img_ext", imgTileFExt)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", 256)
        // cache_intern and bulkdownload are always opposite here: a bulk-downloadable cache is
        // external, otherwise it is internal and hidden from the queries called with allowTcIntern
        // false.
        cv.put("cache_intern", if (bulkDownload) 0 else 1)
        cv.put("bulkdownload", if (bulkDownload) 1 else 0)
        cv.put("offline", 1)
        cv.put("category", "Local")
        if (bbox != null) {
            cv.put("bbox", bbox.serialize())
        }
        if (renderConfigJson != null) {
            cv.put("renderConfigJSON", renderConfigJson)
        }
        if (customExtra != null) {
            cv.put("extra", customExtra)
        }

        val rowid = database.insert("layers", BaseColumns._ID, cv)
        return getLayerById(rowid)
    }

    fun addMbTilesLayer(mbTilesFile: File, label: String, mbInfo: MbTilesDatabase): LayerInfo? {
        val layer = MBTilesTCInfo()
        // Falls back to the file's default bounding box when the MBTiles metadata has none, so
        // insertMbTilesRecord always gets a non-null bbox.
        return insertMbTilesRecord(
            layer,
            mbTilesFile,
            label,
            mbInfo.getBbox() ?: mbInfo.getDefaultBbox(),
            mbInfo.getMinZoom(),
            mbInfo.getMaxZoom(),
            mbInfo.getTileSize()
        )
    }

    private fun insertMbTilesRecord(
        tcInfo: MBTilesTCInfo,
        mbTilesFile: File,
        label: String,
        bbox: BoundingBox,
        minZoom: Int,
        maxZoom: Int,
        tileSize: Int
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", tcInfo::class.java.name)
        // The MBTiles file path is kept in the vctrmap_src_fpath column.
        cv.put("vctrmap_src_fpath", mbTilesFile.absolutePath)
        cv.put("user_defined", 1)
        cv.put("label", label)
        cv.put("min_zoom", minZoom)
        cv.put("max_zoom", maxZoom)
        cv.put("tilesize", tileSize)
        cv.put("cache_intern", 0)
        cv.put("bulkdownload", 1)
        cv.put("offline", 1)
        cv.put("category", "Local")
        cv.put("bbox", bbox.serialize())

        val rowId = database.insert("layers", BaseColumns._ID, cv)
        return getLayerById(rowId)
    }

    fun insertTileServerLayer(
        ctx: Context,
        tileCache: CustomTileCacheInfo,
        bulkDownload: Boolean,
        overlay: Boolean,
        bbox: BoundingBox?
    ): LayerInfo? {
        val cv = ContentValues()
        cv.put("class", tileCache::class.java.name)
        cv.put("burl", tileCache.baseUrl)
        cv.put("user_defined", 1)
        cv.put("label", tileCache.getDefaultLabel(ctx))
        cv.put("lc_name", tileCache.getDefaultLcName())
        cv.put("img_ext", tileCache.getImgExt())
        cv.put("min_zoom", tileCache.minZoom)
        cv.put("max_zoom", tileCache.maxZoom)
        cv.put("tilesize", 256)
        // Uses the same inversion as insertRenderedCacheLayer: bulk download means an external
        // cache.
        cv.put("cache_intern", if (bulkDownload) 0 else 1)
        cv.put("bulkdownload", if (bulkDownload) 1 else 0)
        // Only 0 or 1 is written here, never the base-and-overlay value 2.
        cv.put("overlay", if (overlay) 1 else 0)
        cv.put("offline", 1)
        cv.put("category", "Tileserver")
        if (bbox != null) {
            cv.put("bbox", bbox.serialize())
        }

        val tileSource = tileCache.tileSource
        val extras = JSONObject()
        val urlSuffix = tileSource.getCopyright()
        if (urlSuffix != null) {
            extras.put("urlSuffix", urlSuffix)
        }
        extras.put("urlScheme", tileSource.getUrlTemplate())
        cv.put("extra", extras.toString())

        val rowId = database.insert("layers", BaseColumns._ID, cv)
        return getLayerById(rowId)
    }

    fun deleteLayer(id: Long) {
        database.delete("layers", "_id=?", arrayOf(id.toString()))
        // a loaded instance would otherwise still open under the deleted id (loadLayerCached)
        synchronized(layerCache) { layerCache.remove(id) }
    }

    /**
     * Get all visible base layers whose user_defined flag matches 'userDefined'.
     */
    fun queryUserLayersFiltered(
        allowTcIntern: Boolean,
        @Suppress("SameParameterValue") userDefined: Boolean = false
    ): ArrayList<LayerInfo> {
        // Overlay values 0 and 2 are both taken as base layers here; with allowTcIntern false,
        // rows with cache_intern 1 are also left out.
        val userDefinedValue = if (userDefined) "1" else "0"

        return if (allowTcIntern) {
            readLayers(
                "(overlay=? OR overlay=?) AND hidden!=? AND user_defined=?",
                arrayOf("0", "2", "1", userDefinedValue)
            )
        } else {
            readLayers(
                "(overlay=? OR overlay=?) AND hidden!=? AND cache_intern!=? AND user_defined=?",
                arrayOf("0", "2", "1", "1", userDefinedValue)
            )
        }
    }

    fun queryOverlays(): ArrayList<LayerInfo> {
        // Returns only rows with overlay 1, not value 2, whatever their user_defined or
        // cache_intern value.
        return readLayers(
            "overlay=? AND hidden!=?",
            arrayOf("1", "1")
        )
    }

    fun getLayerById(id: Long): LayerInfo? {
        // The primary key matches at most one row, so the result is that row or null.
        return readLayers("_id=?", arrayOf(id.toString())).singleOrNull()
    }

    /**
     * Reads the layers of table 'layers' that match the given selection.
     *
     * @param selection The select statement to use.
     *
     * @param selectionArgs Values for the parameters used by the select statement.
     *
     * @param orderBy
     */
    fun readLayers(
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String = BaseColumns._ID + " ASC"
    ): ArrayList<LayerInfo> {
        // Builds one LayerInfo per row in orderBy order, ascending _id by default; an empty result
        // gives an empty list.
        return ArrayList<LayerInfo>().apply {
            val layers = database.query(
                "layers",
                LAYER_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                orderBy
            )
            layers.use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are looked up by name, so each one read here must be listed in
                        // LAYER_COLUMNS.
                        val id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))
                        val label = cursor.getString(cursor.getColumnIndex("label"))
                        val className = cursor.getString(cursor.getColumnIndex("class"))
                        val li = LayerInfo(id, label, className)
                        li.description = cursor.getString(cursor.getColumnIndex("desc"))
                        li.userDefined = cursor.getInt(cursor.getColumnIndex("user_defined")) > 0
                        val olConfigVal = cursor.getInt(cursor.getColumnIndex("overlay"))
                        li.overlay = olConfigVal > 0
                        // The stored overlay value is used directly as an enum ordinal; the value
                        // setLayerOverlay wrote for BaseLayerAndOverlay maps back to that entry.
                        li.layerType = TiledMapLayer.LayerType.values()[olConfigVal]
                        // Opacity is read only for layers drawn over others; for overlay 0 the
                        // default of 100 stays.
                        if (li.overlay || li.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay) {
                            li.opacity =
                                cursor.getInt(cursor.getColumnIndex("opacity")).toFloat()
                        }
                        li.hidden = cursor.getInt(cursor.getColumnIndex("hidden")) > 0
                        li.cacheIntern = cursor.getInt(cursor.getColumnIndex("cache_intern")) > 0
                        li.bulkDownload = cursor.getInt(cursor.getColumnIndex("bulkdownload")) > 0
                        li.lcName = cursor.getString(cursor.getColumnIndex("lc_name"))
                        li.burl = cursor.getString(cursor.getColumnIndex("burl"))
                        li.minZoom = cursor.getInt(cursor.getColumnIndex("min_zoom"))
                        li.maxZoom = cursor.getInt(cursor.getColumnIndex("max_zoom"))
                        // crs is a text column: "4326" becomes 4326, while null or a value such as
                        // "EPSG:4326" falls back to 3857.
                        li.crs =
                            cursor.getString(cursor.getColumnIndex("crs"))?.toIntOrNull()
                                ?: 3857
                        li.imgExt = cursor.getString(cursor.getColumnIndex("img_ext"))
                        li.vctrmapSrcPath =
                            cursor.getString(cursor.getColumnIndex("vctrmap_src_fpath"))
                        val bboxStr = cursor.getString(cursor.getColumnIndex("bbox"))
                        if (bboxStr != null) {
                            // A bbox that fails to parse is logged and left null, so one bad row
                            // does not stop the rest of the list.
                            try {
                                li.bbox = BoundingBox.parse(bboxStr)
                            } catch (e: Exception) {
                                Logger.logException(e)
                            }
                        }
                        li.renderConfigJson =
                            cursor.getString(cursor.getColumnIndex("renderConfigJSON"))
                        li.extra = cursor.getString(cursor.getColumnIndex("extra"))

                        add(li)
                    } while (cursor.moveToNext())
                }
            }
        }
    }

    /**
     * Query layers from the database.
     */
    fun queryLayersByType(
        allowTcIntern: Boolean,
        includeBaseOverlay: Boolean = false,
        excludeLayerId: Long? = null
    ): ArrayList<LayerInfo> {
        // Without includeBaseOverlay, only non-user overlays with value 1 are returned, and
        // excludeLayerId is ignored. With it, user-defined overlays come first, then non-user rows
        // with overlay 2, and the excluded id is removed. allowTcIntern false adds cache_intern!=1
        // to every query.
        return if (!includeBaseOverlay) {
            if (allowTcIntern) {
                readLayers("overlay=? AND hidden!=? AND user_defined=?", arrayOf("1", "1", "0"))
            } else {
                readLayers(
                    "overlay=? AND hidden!=? AND cache_intern!=? AND user_defined=?",
                    arrayOf("1", "1", "1", "0")
                )
            }
        } else {
            if (allowTcIntern) {
                val results = ArrayList<LayerInfo>().apply {
                    val overlays = readLayers(
                        "overlay=? AND hidden!=? AND user_defined=?",
                        arrayOf("1", "1", "1")
                    )
                    addAll(overlays)
                }

                val baseLayers = readLayers(
                    "overlay=? AND hidden!=? AND user_defined=?",
                    arrayOf("2", "1", "0")
                )
                results.addAll(baseLayers)

                removeLayerById(results, excludeLayerId)
            } else {
                val tcExtern = readLayers(
                    "(overlay=? OR overlay=?) AND hidden!=? AND cache_intern!=? AND user_defined=?",
                    arrayOf("1", "2", "1", "1", "1")
                )
                val results = ArrayList<LayerInfo>().apply {
                    val overlays = readLayers(
                        "overlay=? AND hidden!=? AND cache_intern!=? AND user_defined=?",
                        arrayOf("1", "1", "1", "1")
                    )
                    addAll(overlays)
                }

                val baseLayers = readLayers(
                    "overlay=? AND hidden!=? AND cache_intern!=? AND user_defined=?",
                    arrayOf("2", "1", "1", "0")
                )
                results.addAll(baseLayers)
                removeLayerById(results, excludeLayerId)
            }
        }
    }

    /**
     * Query a layer from the database by its ID.
     *
     * @param ctx The current context to use.
     * @param layerId The ID of the layer.
     *
     * @return The layer or 'null'.
     */
    fun loadLayer(ctx: Context, layerId: Long): TiledMapLayer? {
        // Passes no log, so loadLayerCached uses a fresh ErrorLog and the caller never sees the
        // load errors.
        return loadLayerCached(ctx, layerId, null)
    }

    /**
     * Query a layer from the database by its ID.
     *
     * @param ctx The current context to use.
     * @param layerId The ID of the layer.
     * @param errorLog The error log to use; a new one is used if 'null'.
     *
     * @return The layer or 'null'.
     */
    fun loadLayerCached(
        ctx: Context,
        layerId: Long,
        errorLog: ErrorLog?
    ): TiledMapLayer? {
        // A caller's log is used as given, so caching is decided on everything it holds, including
        // errors recorded before this call.
        val layerErrorLog = errorLog ?: ErrorLog()
        // The lock is held across createLayer, so two threads cannot both miss the cache for an id
        // and build it at the same time.
        synchronized(layerCache) {
            return if (layerCache.containsKey(layerId)) {
                layerCache[layerId]
            } else {
                val layerInfo = getLayerById(layerId)
                layerInfo?.let {
                    val layer = createLayer(ctx, it, layerErrorLog)

                    // do not put any VectorTileLayer in the cache or layers that
                    // returned with an error
                    if (layer != null && layer !is VectorTileLayer && !layerErrorLog.hasErrors()) {
                        layerCache[layerId] = layer
                    }

                    // A VectorTileLayer or a layer that logged errors is still returned, but the
                    // next call builds a new instance.
                    layer
                }
            }
        }
    }

    /**
     * Check if a reference to a layer is passed in 'requestedLayerId'. If not try to load the
     * first visible base layer, if available.
     *
     * @param ctx The current context to use.
     * @param requestedLayerId The ID of the requested layer.
     * @param loadFirstBaseLayerAsFallback Try to load the first visible base layer, if set to 'true'.
     * @param errorLog The error log to use.
     *
     * @return The layer or 'null'.
     */
    @Suppress("UNUSED")
    fun loadLayerWithFallback(
        ctx: Context,
        requestedLayerId: Long,
        loadFirstBaseLayerAsFallback: Boolean,
        errorLog: ErrorLog? = null
    ): TiledMapLayer? {
        var layer: TiledMapLayer? = null
        // -1 means no layer was requested. A requested layer is returned only if it loaded and the
        // given log, when there is one, has no errors; with a null log, loadLayerCached uses its
        // own log, so errors are not visible here.
        if (requestedLayerId != -1L) {
            try {
                layer = loadLayerCached(ctx, requestedLayerId, errorLog)
                if (layer != null && (errorLog == null || !errorLog.hasErrors())) {
                    return layer
                }
            } catch (ex: Exception) {
                Logger.logException(ex)
            }
        }

        // The first overlay-0 layer whose id differs from the requested one is loaded and returned
        // as is, even when that load yields null or logs errors.
        if (loadFirstBaseLayerAsFallback) {
            val baseLayers = queryBaseLayers()
            val size = baseLayers.size
            for (i in 0 until size) {
                val linfo = baseLayers[i]
                if (linfo.id != requestedLayerId) {
                    return loadLayerCached(ctx, linfo.id, errorLog)
                }
            }
        }

        return null
    }

    private fun createLayer(
        context: Context,
        layerInfo: LayerInfo,
        errLog: ErrorLog
    ): TiledMapLayer? {
        val appContext = context.applicationContext
        val className = layerInfo.className
        // A blank or missing class name gives null without asking the specifics for an instance.
        if (className.isNullOrBlank()) {
            return null
        }

        try {
            val specifics = MapAppSpecificsProvider.getSpecifics(appContext)
            @Suppress("UNCHECKED_CAST")
            val clazz = Class.forName(className) as Class<TiledMapLayer>
            val layer = specifics.createLayerInstance(clazz)
            layer.layerId = layerInfo.id
            // An instance the specifics already initialized keeps its own configuration; only the
            // layer type, opacity, context and tile source fetch below are applied to it.
            if (!layer.initialized) {
                // The first matching branch wins, so a class matching several of these types gets
                // the config of the branch listed earliest.
                val cfg: TiledMapLayer.LayerConfig = when (layer) {
                    is CustomWMSTiledMapLayer -> {
                        val info = layerInfo.extra
                        // Both a missing extra and an unparsable one throw here, and the
                        // surrounding catch turns that into a null layer.
                        checkNotNull(info) { "No extra defined !" }
                        val wmsLayerInfo = CustomWMSTiledMapLayer.WmsLayerInfo.parse(info)
                        checkNotNull(wmsLayerInfo) { "No extra defined !" }
                        CustomWMSTiledMapLayer.WmsInitConfig(
                            wmsLayerInfo,
                            layerInfo.label,
                            layerInfo.lcName!!,
                            layerInfo.imgExt,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            layerInfo.tileSize,
                            layerInfo.overlay
                        )
                    }

                    is CustomTileCacheInfo -> {
                        // extra must be JSON holding urlScheme, and burl and lcName must be set,
                        // or the exception from the JSON parse or the !! makes the layer null.
                        val extraJSON = JSONObject(layerInfo.extra)
                        val urlScheme = extraJSON.getString("urlScheme")
                        val urlSuffix =
                            if (extraJSON.has("urlSuffix")) extraJSON.getString("urlSuffix") else null

                        CustomTileCacheInfo.TileCacheConfig(
                            urlScheme, layerInfo.burl!!,
                            urlSuffix,
                            layerInfo.label, layerInfo.lcName!!, layerInfo.imgExt,
                            layerInfo.bbox, layerInfo.minZoom, layerInfo.maxZoom, 256,
                            layerInfo.bulkDownload, layerInfo.overlay
                        )
                    }

                    is LocalTileCacheLayer -> {
                        // The base URL is empty for this type; lcName carries the cache directory
                        // path written by insertLocalCacheLayer.
                        TiledMapLayer.LayerConfig(
                            "",
                            layerInfo.label,
                            layerInfo.lcName,
                            layerInfo.imgExt,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            256,
                            layerInfo.bulkDownload,
                            layerInfo.overlay
                        )
                    }

                    is LocalRenderedTileLayer -> {
                        LocalRenderedTileLayer.LocalRenderedInitConfig(
                            appContext.applicationContext as Application,
                            layerInfo.vctrmapSrcPath,
                            layerInfo.label,
                            AppHelper.getDataRootDir(appContext),
                            layerInfo.lcName,
                            layerInfo.imgExt,
                            layerInfo.bbox,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            layerInfo.tileSize,
                            layerInfo.renderConfigJson,
                            layerInfo.extra
                        ).also { config ->
                            config.setCrsSupport(specifics.getCrsSupport(appContext))
                        }
                    }

                    is VectorTileLayer -> {
                        VectorTileLayer.TileLayerConfig(
                            layerInfo.vctrmapSrcPath,
                            layerInfo.bbox ?: BoundingBox.world,
                            layerInfo.label,
                            layerInfo.imgExt,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            layerInfo.tileSize,
                            layerInfo.extra
                        )
                    }

                    else -> {
                        // Any other layer class gets a plain config; its bulk-download flag is
                        // derived as the inverse of cacheIntern rather than from the bulkdownload
                        // column.
                        val baseUrl = layerInfo.burl ?: ""
                        val lcKey = layerInfo.lcName

                        TiledMapLayer.LayerConfig(
                            baseUrl,
                            layerInfo.label,
                            lcKey,
                            layerInfo.imgExt,
                            layerInfo.minZoom,
                            layerInfo.maxZoom,
                            256,
                            !layerInfo.cacheIntern,
                            layerInfo.overlay
                        )
                    }
                }
                layer.initialize(appContext, cfg, errLog)
            }
            // Applied to pre-initialized instances too; opacity is set only for non-base types, so
            // a base layer keeps its own.
            layer.layerType = layerInfo.layerType
            if (layerInfo.layerType != TiledMapLayer.LayerType.BaseLayer) {
                layer.opacity = layerInfo.opacity
            }
            if (layer is BoundedTileLayer) {
                layer.attachContext(this.appContext)
            }
            // Passes this object as the callback, so a no-network failure lands in onLayerError
            // and queues the layer for a retry.
            layer.fetchTileSource(this.appContext, this)
            return layer
        } catch (lex: Exception) {
            Logger.logException(lex)
        }
        return null
    }

    private fun queryBaseLayers(): ArrayList<LayerInfo> {
        // Matches only overlay 0, so base-and-overlay layers are never chosen as the fallback.
        return readLayers(
            "overlay=? AND hidden!=?",
            arrayOf("0", "1")
        )
    }

    private fun unregisterConnectivityReceiver() {
        appContext?.let { context ->
            connectivityReceiver?.let {
                context.unregisterReceiver(it)
                // Clearing the field makes a repeated call a no-op.
                connectivityReceiver = null
            }
        }
    }

    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent ?: return
            // A broadcast that reports no connectivity is ignored; any other connectivity change
            // refetches every pending layer with this database as the callback.
            if (intent.getBooleanExtra("noConnectivity", false)) {
                return
            }

            if (pendingLayers.isEmpty()) {
                return
            }

            // Each layer stays in the set until its own onLayerReady removes it.
            for (tcInfo in pendingLayers) {
                tcInfo.fetchTileSource(appContext, this@LayerDatabase)
            }
        }
    }

    /**
     * The constructor is private, so instances can only come through this LazyValue.
     */
    companion object : LazyValue<LayerDatabase>(::LayerDatabase) {

        private const val STATE_ACTIVE = 1

        private const val STATE_OVERLAY = 2

        /**
         * readLayers looks up each column by name, so a column missing from this projection cannot
         * be read there; tilesize and tcValidTS are not fetched.
         */
        private val LAYER_COLUMNS = arrayOf(
            BaseColumns._ID,
            "label",
            "desc",
            "class",
            "user_defined",
            "overlay",
            "opacity",
            "hidden",
            "cache_intern",
            "bulkdownload",
            "lc_name",
            "burl",
            "min_zoom",
            "max_zoom",
            "crs",
            "img_ext",
            "bbox",
            "vctrmap_src_fpath",
            "renderConfigJSON",
            "extra"
        )

        const val LAYER_COUNT = 8

        /**
         * Unregisters the current instance's connectivity receiver, if there is an instance,
         * before the base reset runs, so the old registration is not left behind.
         */
        override fun onReset() {
            value?.let {
                it.unregisterConnectivityReceiver()
            }
            super.onReset()
        }
    }

    /**
     * The internal layer cache to keep reference of the layers.
     */
    private val layerCache = HashMap<Long, TiledMapLayer>()

    /**
     * Layers whose tile source fetch failed for lack of network; onLayerError fills it,
     * onLayerReady empties it one layer at a time, and the connectivity receiver walks it. Because
     * it is a set, a layer that fails twice is held once.
     */
    private val pendingLayers = HashSet<TiledMapLayer>()
}
