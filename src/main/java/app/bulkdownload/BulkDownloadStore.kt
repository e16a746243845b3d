/*
 * Keeps a record of each bulk tile download in one SQLite table and hands those records out as
 * parcelable BulkDownload objects. DbHelper defines and creates the table, and the store opens it
 * once at construction and runs every read and write through it. Inserts take their layer details
 * from a TiledMapLayer, store the bounding box as serialized text, and stamp the current time.
 * queryAll turns rows back into objects, and the id and overlap lookups build on it. Deletes and
 * generic updates report the affected ids to the single registered MapUpdateListener, while
 * inserts and updateProgress do not.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import app.geo.Logger.logException
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.MapUpdateListener
import com.miberen.mapapp.TiledMapLayer
import geo2.BoundingBox
import geo2.Identifiable

/**
 * The store holding in the SQLite db.
 */
class BulkDownloadStore private constructor(
        context: Context
) {

    /**
     * The companion is a LazyValue built from the private constructor reference, so callers get
     * the store through it rather than constructing one.
     */
    companion object : LazyValue<BulkDownloadStore>(::BulkDownloadStore)

    /**
     * Opened once with the application context, so the helper does not keep a shorter-lived
     * context alive; all methods share this one connection.
     */
    val database: SQLiteDatabase = DbHelper(context.applicationContext).writableDatabase

    /**
     * A listener for when the database state has changed.
     */
    private var listener: MapUpdateListener? = null

    fun setListener(listener: MapUpdateListener?) {
        this.listener = listener
    }

    /**
     * Finds other downloads stored under the same tile cache path whose bounding boxes overlap the
     * given one. Throws IllegalArgumentException when the id is unknown, and returns null rather
     * than an empty array when nothing overlaps. It is not synchronized itself, but each query it
     * makes is.
     */
    fun getOverlappingIds(id: Long): LongArray? {
        val bulkDownload = getById(id) ?: throw IllegalArgumentException("The given bulk download does not exist!")

        val idsList = mutableListOf<Long>()
        // The _id!= clause leaves the record out of its own result; the overlap test then runs in
        // memory because bboxes are stored as text.
        queryAll("tcCachePath=? AND _id!=?", arrayOf(bulkDownload.cachePath!!, id.toString()), "timestamp DESC")?.forEach {
            if (it.bbox!!.overlaps(bulkDownload.bbox!!)) {
                idsList.add(it.id)
            }
        }

        return when (idsList.size) {
            0 -> null
            else -> idsList.toLongArray()
        }
    }

    /**
     * Removes one row only while the connection is open, and notifies the listener only when a row
     * was really deleted.
     */
    @Synchronized
    fun deleteById(id: Long) {
        if (database.isOpen) {
            val count = database.delete(DbHelper.TABLE_NAME, "_id=?", arrayOf(id.toString()))
            if (count > 0 && listener != null) {
                listener!!.onItemsRemoved(MapUpdateListener.ItemType.BLK_DOWNLOAD, longArrayOf(id))
            }
        }
    }

    @Synchronized
    fun deleteAll(keys: ArrayList<Long>?) {
        if (keys == null || keys.isEmpty()) {
            return
        }

        val ids = LongArray(keys.size)
        // If a delete throws, the transaction ends without being marked successful and is rolled
        // back, and the listener call below is never reached.
        database.beginTransaction()
        try {
            for (i in ids.indices) {
                database.delete(DbHelper.TABLE_NAME, "_id=?", arrayOf(keys[i].toString()))
                ids[i] = keys[i]
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Reports every requested id, including ids that matched no row, because the per-row
        // delete counts are not checked.
        listener?.onItemsRemoved(MapUpdateListener.ItemType.BLK_DOWNLOAD, ids)

    }

    @Synchronized
    fun getById(id: Long): BulkDownload? {
        // _id is the primary key, so at most one row matches and the ordering has no effect; null
        // is returned both for a missing id and for a failed query.
        return queryAll("_id=?", arrayOf(id.toString()), "timestamp DESC")?.firstOrNull()
    }

    @Synchronized
    fun queryAll(selection: String?, whereArgs: Array<String>?, orderby: String = "timestamp DESC"): ArrayList<BulkDownload>? {
        val list = ArrayList<BulkDownload>()

        val cursor = try {
            database.query(DbHelper.TABLE_NAME, arrayOf(
                    BaseColumns._ID, DbHelper.NAME, DbHelper.PGR_DESC,
                    DbHelper.TILECACHE_ID, DbHelper.TILECACHE_NAME, DbHelper.TILECACHE_CLASS_NAME,
                    DbHelper.MAP_ITEM_ID, DbHelper.TYPE,
                    DbHelper.TILECACHE_PATH, DbHelper.FILE_EXT, DbHelper.FILE_SFX,
                    DbHelper.BBOX, DbHelper.FROM_ZOOM, DbHelper.TO_ZOOM, DbHelper.BASE_SCALE, DbHelper.TILE_SIZE,
                    DbHelper.TIMESTAMP, DbHelper.FILES_DL, DbHelper.FILES_EXISTING, DbHelper.FILES_OVERALL, DbHelper.SIZE_BYTES),
                    selection, whereArgs, null, null, orderby)
        } catch (e: Exception) {
            logException(e)
            return null
        }
        if (cursor == null) return list

        try {
            // use closes the cursor even when reading a row throws.
            cursor.use { crs ->
                while (crs.moveToNext()) {
                    // Each column index is looked up by name, so the order of the projection above
                    // does not matter; every name read here must still appear in that projection.
                    list.add(BulkDownload().apply {
                        id = crs.getLong(crs.getColumnIndex(BaseColumns._ID))
                        name = crs.getString(crs.getColumnIndex(DbHelper.NAME))
                        description = crs.getString(crs.getColumnIndex(DbHelper.PGR_DESC))
                        tcId = crs.getLong(crs.getColumnIndex(DbHelper.TILECACHE_ID))
                        tcName = crs.getString(crs.getColumnIndex(DbHelper.TILECACHE_NAME))
                        tcClassName = crs.getString(crs.getColumnIndex(DbHelper.TILECACHE_CLASS_NAME))
                        itemId = crs.getLong(crs.getColumnIndex(DbHelper.MAP_ITEM_ID))
                        type = crs.getString(crs.getColumnIndex(DbHelper.TYPE))
                        cachePath = crs.getString(crs.getColumnIndex(DbHelper.TILECACHE_PATH))
                        fileExt = crs.getString(crs.getColumnIndex(DbHelper.FILE_EXT))
                        fileSuffix = crs.getString(crs.getColumnIndex(DbHelper.FILE_SFX))
                        // The box is stored as the text produced by BoundingBox.serialize in the
                        // insert methods and is parsed back here.
                        bbox = BoundingBox.parse(crs.getString(crs.getColumnIndex(DbHelper.BBOX)))
                        fromZoom = crs.getInt(crs.getColumnIndex(DbHelper.FROM_ZOOM))
                        toZoom = crs.getInt(crs.getColumnIndex(DbHelper.TO_ZOOM))
                        tileSize = crs.getInt(crs.getColumnIndex(DbHelper.TILE_SIZE))
                        scale = crs.getFloat(crs.getColumnIndex(DbHelper.BASE_SCALE))
                        timestamp = crs.getLong(crs.getColumnIndex(DbHelper.TIMESTAMP))
                        filesDl = crs.getLong(crs.getColumnIndex(DbHelper.FILES_DL))
                        filesExisting = crs.getLong(crs.getColumnIndex(DbHelper.FILES_EXISTING))
                        filesOverall = crs.getLong(crs.getColumnIndex(DbHelper.FILES_OVERALL))
                        sizeBytes = crs.getLong(crs.getColumnIndex(DbHelper.SIZE_BYTES))

                    })
                }
            }
        } catch (e: Exception) {
            logException(e)
            return null
        }

        return list
    }

    @Synchronized
    fun queryIds(selection: String, whereArgs: Array<String>): ArrayList<Long>? {
        val idsList = ArrayList<Long>()
        val cursor = try {
            database.query(DbHelper.TABLE_NAME, arrayOf(
                    BaseColumns._ID, DbHelper.NAME,
                    DbHelper.TILECACHE_ID, DbHelper.MAP_ITEM_ID, DbHelper.TYPE,
                    DbHelper.TILECACHE_PATH, DbHelper.FILE_EXT, DbHelper.FILE_SFX,
                    DbHelper.BBOX, DbHelper.FROM_ZOOM, DbHelper.TO_ZOOM, DbHelper.BASE_SCALE, DbHelper.TILE_SIZE),
                    selection, whereArgs, null, null, null) ?: return null
        } catch (e: Exception) {
            logException(e)
            return null
        }

        try {
            cursor.use { crs ->
                if (crs.moveToFirst()) {
                    // moveToFirst guards the do-while, so an empty cursor adds nothing.
                    do {
                        idsList.add(crs.getLong(crs.getColumnIndex(BaseColumns._ID)))
                    } while (crs.moveToNext())
                }
            }
        } catch (e: Exception) {
            logException(e)
            return null
        }

        return idsList
    }

    /**
     * Resolves the tile layer a download belongs to: first by its stored layer id, then, if that
     * fails, by its stored class name. The fallback is used only when exactly one layer of that
     * class exists; zero or several matches give null.
     */
    fun getLayer(ctx: Context, cachedMapInfo: BulkDownload): TiledMapLayer? {
        val lDatabase = LayerDatabase.getOrCompute(ctx)
        val layer = lDatabase.loadLayer(ctx, cachedMapInfo.tcId)
        if (layer != null) return layer

        // Throws if the record has no stored class name.
        val tileCacheList = lDatabase.readLayers("class=?", arrayOf(cachedMapInfo.tcClassName!!))
        return if (tileCacheList.size == 1) {
            lDatabase.loadLayer(ctx, tileCacheList.first().id)
        } else null

    }

    /**
     * Inserts a plain bounding-box download with type "bbox" and returns the new row id from
     * SQLiteDatabase.insert, which is -1 on failure. The counters default to -1.
     */
    @Synchronized
    fun insert(ctx: Context, name: String, description: String?, tcInfo: TiledMapLayer, bbox: BoundingBox, fromZoom: Int, toZoom: Int, baseScale: Float, filesOverall: Long = -1, filesDl: Long = -1, filesExisting: Long = -1, filesFailed: Long = -1, sizeBytes: Long = -1): Long {
        val cv = ContentValues().apply {
            put(DbHelper.NAME, name)
            put(DbHelper.TYPE, "bbox")
            // Null description and file extension are stored as empty strings; fileExt is NOT NULL
            // in the schema, so a null there would make the insert fail.
            put(DbHelper.PGR_DESC, description ?: "")
            put(DbHelper.TILECACHE_ID, tcInfo.layerId)
            put(DbHelper.TILE_SIZE, tcInfo.tileSize)
            put(DbHelper.TILECACHE_NAME, tcInfo.getLocalizedLabel(ctx))
            put(DbHelper.FILE_EXT, tcInfo.imgFileExt ?: "")
            put(DbHelper.TILECACHE_CLASS_NAME, tcInfo.javaClass.name)
            // Throws if no cache directory can be resolved for the layer; tcCachePath is NOT NULL
            // in the schema.
            put(DbHelper.TILECACHE_PATH, AppHelper.getLayerCacheDir(ctx, tcInfo)!!.absolutePath)
            put(DbHelper.FROM_ZOOM, fromZoom)
            put(DbHelper.TO_ZOOM, toZoom)
            put(DbHelper.BASE_SCALE, baseScale)
            put(DbHelper.BBOX, bbox.serialize())
            put(DbHelper.FILES_DL, filesDl)
            put(DbHelper.FILES_EXISTING, filesExisting)
            put(DbHelper.FILES_FAILED, filesFailed)
            put(DbHelper.FILES_OVERALL, filesOverall)
            // Complete when downloaded plus already existing files equal the total. With 40
            // downloaded, 10 existing and 50 overall it stores 1; with every counter left at -1,
            // -1 + -1 is not -1, so it stores 0.
            put(DbHelper.COMPLETE, if (filesDl + filesExisting == filesOverall) 1 else 0)
            put(DbHelper.SIZE_BYTES, sizeBytes)
            put(DbHelper.TIMESTAMP, System.currentTimeMillis())
        }
        // The null-column hack is only used by SQLite when the values are empty, which never
        // happens here.
        return database.insert(DbHelper.TABLE_NAME, DbHelper.TILECACHE_CLASS_NAME, cv)
    }

    /**
     * Like insert, but the caller supplies the type and a linked map item id. No description is
     * written, so pgr_desc stays null for these rows.
     */
    @Synchronized
    fun insertWithType(ctx: Context, name: String, tcInfo: TiledMapLayer, bbox: BoundingBox, type: String, itemId: Long, fromZoom: Int, toZoom: Int, baseScale: Float, filesOverall: Long, filesDl: Long, filesExisting: Long, filesFailed: Int, sizeBytes: Long): Long {
        val cv = ContentValues().apply {
            put(DbHelper.NAME, name)
            put(DbHelper.TYPE, type)
            put(DbHelper.TILECACHE_ID, tcInfo.layerId)
            put(DbHelper.MAP_ITEM_ID, itemId)
            put(DbHelper.TILE_SIZE, tcInfo.tileSize)
            put(DbHelper.TILECACHE_NAME, tcInfo.getLocalizedLabel(ctx))
            put(DbHelper.FILE_EXT, tcInfo.imgFileExt ?: "")
            put(DbHelper.BBOX, bbox.serialize())
            put(DbHelper.TILECACHE_CLASS_NAME, tcInfo.javaClass.name)
            put(DbHelper.TILECACHE_PATH, AppHelper.getLayerCacheDir(ctx, tcInfo)!!.absolutePath)
            put(DbHelper.FROM_ZOOM, fromZoom)
            put(DbHelper.TO_ZOOM, toZoom)
            put(DbHelper.BASE_SCALE, baseScale)
            put(DbHelper.FILES_DL, filesDl)
            put(DbHelper.FILES_EXISTING, filesExisting)
            put(DbHelper.FILES_FAILED, filesFailed)
            put(DbHelper.FILES_OVERALL, filesOverall)
            put(DbHelper.COMPLETE, if (filesDl + filesExisting == filesOverall) 1 else 0)
            put(DbHelper.SIZE_BYTES, sizeBytes)
            put(DbHelper.TIMESTAMP, System.currentTimeMillis())
        }
        return database.insert(DbHelper.TABLE_NAME, DbHelper.TILECACHE_CLASS_NAME, cv)
    }

    /**
     * Rewrites the zoom range, counters, description and timestamp of an existing row. It does not
     * notify the listener, so observers only learn of progress through update or their own
     * queries.
     */
    @Synchronized
    fun updateProgress(ctx: Context, id: Long, description: String?, tcInfo: TiledMapLayer, fromZoom: Int, toZoom: Int,
                       filesOverall: Long, filesDl: Long, filesExisting: Long, filesFailed: Long, sizeBytes: Long) {
        val cv = ContentValues().apply {
            put(DbHelper.FROM_ZOOM, fromZoom)
            put(DbHelper.TO_ZOOM, toZoom)
            put(DbHelper.PGR_DESC, description ?: "")
            // The cache path is overwritten only when a directory resolves; otherwise the stored
            // path is kept.
            AppHelper.getLayerCacheDir(ctx, tcInfo)?.let {
                put(DbHelper.TILECACHE_PATH, it.absolutePath)
            }
            put(DbHelper.FILES_DL, filesDl)
            put(DbHelper.FILES_EXISTING, filesExisting)
            put(DbHelper.FILES_FAILED, filesFailed)
            put(DbHelper.FILES_OVERALL, filesOverall)
            // Here complete compares filesDl alone with filesOverall: 50 downloaded of 50 stores
            // 1, while 40 downloaded plus 10 existing of 50 stores 0.
            put(DbHelper.COMPLETE, if (filesDl == filesOverall) 1 else 0)
            put(DbHelper.SIZE_BYTES, sizeBytes)
            // Refreshing the timestamp moves the row to the front of the default newest-first
            // ordering.
            put(DbHelper.TIMESTAMP, System.currentTimeMillis())
        }
        database.update(DbHelper.TABLE_NAME, cv, "_id=?", arrayOf(id.toString()))
    }

    @Synchronized
    fun update(id: Long, values: ContentValues): Int {
        val count = database.update(DbHelper.TABLE_NAME, values, "_id=?", arrayOf(id.toString()))
        if (count > 0 && listener != null) {
            listener?.onItemsChanged(MapUpdateListener.ItemType.BLK_DOWNLOAD, longArrayOf(id))
        }
        return count
    }

    /**
     * One download record as read by queryAll. Its fields mirror the table columns, although the
     * stored complete flag and failed-file count have no field here.
     */
    class BulkDownload : Identifiable, Parcelable {
        override var id: Long = 0
        var tcId: Long = 0
        var tcName: String? = null
        var tcClassName: String? = null
        var itemId: Long = 0
        var type: String? = null
        var name: String? = null
        var description: String? = null
        var cachePath: String? = null
        var fileExt: String? = null
        var fileSuffix: String? = null
        var bbox: BoundingBox? = null
        var fromZoom: Int = 0
        var toZoom: Int = 0
        var tileSize: Int = 0
        var scale: Float = 0.toFloat()
        var timestamp: Long = 0
        var filesDl: Long = 0
        var filesExisting: Long = 0
        var filesOverall: Long = 0
        var sizeBytes: Long = 0

        /**
         * Derived from the counters on each call rather than read from the stored complete column.
         */
        val isComplete: Boolean
            get() = filesExisting + filesDl == filesOverall

        constructor()

        /**
         * Reads fields in exactly the order writeToParcel writes them; adding or reordering a
         * field in one place requires the same change in the other.
         */
        constructor(parcel: Parcel) {
            id = parcel.readLong()
            tcId = parcel.readLong()
            tcName = parcel.readString()
            tcClassName = parcel.readString()
            itemId = parcel.readLong()
            type = parcel.readString()
            name = parcel.readString()
            cachePath = parcel.readString()
            fileExt = parcel.readString()
            fileSuffix = parcel.readString()
            bbox = parcel.readParcelable(BoundingBox::class.java.classLoader)
            fromZoom = parcel.readInt()
            toZoom = parcel.readInt()
            tileSize = parcel.readInt()
            scale = parcel.readFloat()
            timestamp = parcel.readLong()
            filesDl = parcel.readLong()
            filesExisting = parcel.readLong()
            filesOverall = parcel.readLong()
            sizeBytes = parcel.readLong()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeLong(tcId)
            dest.writeString(tcName)
            dest.writeString(tcClassName)
            dest.writeLong(itemId)
            dest.writeString(type)
            dest.writeString(name)
            dest.writeString(cachePath)
            dest.writeString(fileExt)
            dest.writeString(fileSuffix)
            // always written (also when null) so the reading side stays aligned
            dest.writeParcelable(bbox, flags)
            dest.writeInt(fromZoom)
            dest.writeInt(toZoom)
            dest.writeInt(tileSize)
            dest.writeFloat(scale)
            dest.writeLong(timestamp)
            dest.writeLong(filesDl)
            dest.writeLong(filesExisting)
            dest.writeLong(filesOverall)
            dest.writeLong(sizeBytes)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up the static CREATOR field to rebuild objects from a Parcel, so the
         * companion must keep this name.
         */
        companion object CREATOR : Parcelable.Creator<BulkDownload> {
            override fun createFromParcel(parcel: Parcel): BulkDownload {
                return BulkDownload(parcel)
            }

            override fun newArray(size: Int): Array<BulkDownload?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Opens bulkdownloads.db at DB_VERSION; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_SQL)
        }

        /**
         * Upgrades do not migrate anything: the table is dropped and recreated empty inside one
         * transaction, so every stored download is lost. Raising DB_VERSION therefore clears all
         * records.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < DB_VERSION) {
                try {
                    db.beginTransaction()
                    db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
                    db.execSQL(CREATE_SQL)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object {
            /**
             * Changing the schema below requires raising this value, or existing installs keep
             * their old table.
             */
            const val DB_VERSION = 10
            const val DB_NAME = "bulkdownloads.db"
            const val TABLE_NAME = "bulkdownloads"

            const val NAME = "name"
            const val TILECACHE_ID = "tcId"
            const val MAP_ITEM_ID = "itemID"
            const val TYPE = "type"
            const val PGR_DESC = "pgr_desc"
            const val TILECACHE_NAME = "tcName"
            const val TILECACHE_CLASS_NAME = "tcClassName"
            const val TILECACHE_PATH = "tcCachePath"
            const val FILE_EXT = "fileExt"
            const val FILE_SFX = "fileSfx"
            const val BBOX = "bbox"
            const val FROM_ZOOM = "fromZoom"
            const val TO_ZOOM = "toZoom"
            const val TILE_SIZE = "tileSize"
            const val BASE_SCALE = "baseScale"
            const val TIMESTAMP = "timestamp"
            const val FILES_DL = "files_dl"
            const val FILES_EXISTING = "files_existing"
            const val FILES_FAILED = "files_failed"
            const val FILES_OVERALL = "files_overall"
            const val COMPLETE = "complete"
            const val SIZE_BYTES = "sizeBytes"

            /**
             * type, tcCachePath, fileExt and complete are NOT NULL, so every insert must supply
             * them. AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
             */
            private const val CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    NAME + "  TEXT, " +
                    TYPE + " TEXT NOT NULL, " +
                    PGR_DESC + " TEXT, " +
                    MAP_ITEM_ID + " INTEGER, " +
                    TILECACHE_ID + " INTEGER, " +
                    TILECACHE_NAME + " TEXT, " +
                    TILECACHE_CLASS_NAME + " TEXT, " +
                    TILECACHE_PATH + " TEXT NOT NULL, " +
                    FILE_EXT + " TEXT NOT NULL, " +
                    FILE_SFX + " TEXT, " +
                    BBOX + " TEXT, " +
                    FROM_ZOOM + " INTEGER, " +
                    TO_ZOOM + " INTEGER, " +
                    BASE_SCALE + " DOUBLE, " +
                    TILE_SIZE + " INTEGER, " +
                    COMPLETE + " INTEGER NOT NULL, " +
                    FILES_OVERALL + " INTEGER, " +
                    FILES_DL + " INTEGER, " +
                    FILES_EXISTING + " INTEGER, " +
                    FILES_FAILED + " INTEGER, " +
                    SIZE_BYTES + " INTEGER, " +
                    TIMESTAMP + " INTEGER);"
        }
    }
}
