/*
 * Keeps named geographic shapes as GeoJSON text in a local SQLite table, together with the center
 * and bounding box of each shape and fields for parent link, item type and global id. queryShapes
 * is the common read path: it loads every column except the GeoJSON into TrackPoint records, and
 * by-id and child lookups are built on it. The GeoJSON is read only by loadFeatureCollection,
 * which export uses to write KML or GeoJSON files. deleteShapes uses parent ids so that deleting a
 * group also deletes its direct children. The companion passes the private constructor to
 * LazyValue, and the writable database is opened when an instance is built.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import app.drawing.objects.GeoDataCollection
import app.geo.Logger
import app.geo.io.GeoJsonReader
import app.geo.io.GeoJsonWriter
import app.geo.io.KmlWriter
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.LazyValue
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.TrackPoint
import geo2.BoundingBox
import java.io.File
import util.UniqueList

/**
 * Store for shapes.
 */
class ShapeStore private constructor(context: Context) : FileExporter {
    private val appContext = context.applicationContext
    private val database = ShapeDbHelper(appContext).writableDatabase

    /**
     * Exports only the first id. Returns null when the array is empty, the shape does not exist,
     * or its stored geometry cannot be loaded.
     */
    override fun export(ctx: Context, format: ShareUtils.FileFormat, toDir: File, name: String?, itemIDs: LongArray): File? {
        val id = itemIDs.firstOrNull()
        if (id != null) {
            val shape = getShapeById(id) ?: return null
            val filename = name?.let { ShareUtils.withExtension(it, format) } ?: ShareUtils.withExtension("Shape_${shape.id})", format)
            val dest = File(toDir, filename)
            val fc = loadFeatureCollection(ctx, id)
            if (fc != null) {
                // KML gets a KmlWriter, and every other format falls back to GeoJSON output.
                val exporter = when (format) {
                    ShareUtils.FileFormat.KML -> KmlWriter()
                    else -> GeoJsonWriter()
                }
                return  exporter.write(ctx, dest, fc)
            }
        }
        return null
    }

    /**
     * Loads and returns the shape with the given [id] or null if no such is found.
     */
    private fun getShapeById(id: Long): TrackPoint? {
        // Uses BASE_COLUMNS, so the returned record has no GeoJSON attached.
        return queryShapes("$COL_ID =?", arrayOf(id.toString())).firstOrNull()
    }

    /**
     * Deletes a list of shapes.
     *
     * @param shapes The list of shapes to delete.
     */
    fun deleteShapes(shapes: List<TrackPoint>?) {
        // Records with enabled set (queryShapes sets it only for group items) go to toDelete. All
        // others are deleted as given.
        if (shapes == null || shapes.isEmpty()) return

        val toDelete = arrayListOf<TrackPoint>()
        // ShapeIdEquality compares only ids, so two TrackPoint objects for the same row count as
        // the same entry.
        val toDeleteWithChilds = UniqueList<TrackPoint>(ShapeIdEquality())
        for (shape in shapes) {
            if (shape.enabled)
                toDelete.add(shape)
            else
                toDeleteWithChilds.add(shape)
        }

        // Only direct children of each group are gathered, through one getChildShapes call per
        // group. Children of a child group are not looked up here.
        if (toDelete.size > 0) {
            for (shape in toDelete) {
                val childShapes = getChildShapes(shape.id)
                if (childShapes.isNotEmpty()) {
                    toDeleteWithChilds.addAll(childShapes)
                }
            }
        }

        val deleteShapes = arrayListOf<Long>()
        // For example, deleting group 5 with children 8 and 9 removes 8, then 9, then 5, all in
        // one transaction. An exception rolls back every delete.
        database.beginTransaction()
        try {
            for (shape in toDeleteWithChilds) {
                database.delete(TABLE_NAME, "$COL_ID=?", arrayOf(shape.id.toString()))
                deleteShapes.add(shape.id)
            }

            for (shape in toDelete) {
                database.delete(TABLE_NAME, "$COL_ID=?", arrayOf(shape.id.toString()))
                deleteShapes.add(shape.id)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Loads the shapes with the given [ids] and deletes them.
     */
    fun deleteShapesById(ids: LongArray) {
        // Ids with no row are skipped, so unknown ids are ignored.
        val shapes = getShapesById(ids)
        deleteShapes(shapes)
    }

    /**
     * @param id the ID of the [TrackPoint] to load it's geometry for.
     */
    fun loadFeatureCollection(ctx: Context, id: Long): GeoDataCollection? {
        // The record is loaded by its own query and attached to the parsed collection as
        // shapeRecord.
        val trackPoint = getShapeById(id)
        val c = database.query(TABLE_NAME, arrayOf(COL_ID, COL_GEOJSON), "$COL_ID=?",
                arrayOf(id.toString()), null, null, null, null)
        c?.use {
            return if (it.moveToFirst()) {
                val strGeojson = it.getString(it.getColumnIndex(COL_GEOJSON))
                // The GeoJSON column is declared NOT NULL, so the !! relies on every stored row
                // having geometry.
                val fc = GeoJsonReader(ctx).parseGeoJson(ctx, strGeojson!!)
                fc.shapeRecord = trackPoint
                fc
            } else null
        }
        return null
    }

    /**
     * Defaults to newest first (id descending). Any exception, including a null name failing the
     * !!, is logged, and the rows collected so far are returned instead of the error being
     * rethrown.
     */
    fun queryShapes(selection: String?, selectionArgs: Array<String>?, orderBy: String? = null, limit: String? = null): ArrayList<TrackPoint> {
        val result = arrayListOf<TrackPoint>()
        try {
            database.query(TABLE_NAME,
                    BASE_COLUMNS,
                    selection, selectionArgs, null, null,
                    orderBy ?: "$COL_ID DESC",
                    limit)?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(c.getColumnIndex(COL_ID))
                    val name = c.getString(c.getColumnIndex(COL_NAME))
                    val desc = c.getString(c.getColumnIndex(COL_DESC))
                    val time = c.getLong(c.getColumnIndex(COL_TIME))
                    val loc = Location("")
                    loc.latitude = c.getDouble(c.getColumnIndex(COL_CLAT))
                    loc.longitude = c.getDouble(c.getColumnIndex(COL_CLON))
                    val itemType = c.getInt(c.getColumnIndex(COL_TYPE))
                    val parentId = c.getLong(c.getColumnIndex(COL_PARENT_ID))
                    val globalId = c.getLong(c.getColumnIndex(COL_GLOBAL_ID))
                    // item type 1 marks a group item
                    val isGroup = itemType == 1
                    val trackPoint = TrackPoint(id, name!!, time, desc, isGroup)

                    trackPoint.location = loc
                    trackPoint.enabled = isGroup
                    trackPoint.parentId = parentId
                    trackPoint.globalId = globalId

                    result.add(trackPoint)
                }
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return result
    }

    /**
     * @param ids the shape IDs to query.
     */
    fun getShapesById(ids: LongArray): List<TrackPoint> {
        val result = arrayListOf<TrackPoint>()
        // The lookups run inside one transaction. Missing ids are left out, and the result keeps
        // the order of ids.
        database.beginTransaction()
        try {
            for (id in ids) {
                val shape = getShapeById(id)
                if (shape != null) {
                    result.add(shape)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return result
    }

    /**
     * Loads all shapes with [COL_PARENT_ID] equal to the given [parentId].
     * If none are found returns an empty list.
     */
    fun getChildShapes(parentId: Long): ArrayList<TrackPoint> = queryShapes("$COL_PARENT_ID =?", arrayOf(parentId.toString()))

    /**
     * Saves the given [featureCollection] as a shape.
     */
    fun saveFeatureCollection(featureCollection: GeoDataCollection, name: String, desc: String? = null): Long {
        // The bounding box comes from the collection itself, and it supplies both the stored
        // center and the bbox column.
        val gj = featureCollection.toGeoJson().toString()
        return insertShape(gj, featureCollection.getBoundingBox(), name, desc)
    }

    /**
     * Returns the new row id, or -1 if the insert fails. Parent id, item type and global id are
     * not set, so the schema defaults (-1, 0, -1) make every inserted shape a top-level non-group
     * item.
     */
    private fun insertShape(geojson: String, bbox: BoundingBox, name: String, desc: String?): Long {
        val cv = ContentValues()
        cv.put(COL_NAME, name)
        // A null desc is left out, so the column stays NULL.
        if (desc != null) cv.put(COL_DESC, desc)
        cv.put(COL_TIME, System.currentTimeMillis())
        bbox.center().also {
            cv.put(COL_CLAT, it.latitude)
            cv.put(COL_CLON, it.longitude)
        }
        cv.put(COL_BBOX, bbox.serialize())
        cv.put(COL_GEOJSON, geojson)

        return database.insert(TABLE_NAME, COL_NAME, cv)
    }

    /**
     * Changes only name, description and time. Geometry, center and bbox stay as stored.
     */
    fun updateShape(id: Long, name: String, desc: String) {
        val cv = ContentValues()
        cv.put(COL_NAME, name)
        cv.put(COL_DESC, desc)
        cv.put(COL_TIME, System.currentTimeMillis())

        database.update(TABLE_NAME, cv, "$COL_ID=?", arrayOf(id.toString()))
    }

    private class ShapeDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        }

        override fun onCreate(db: SQLiteDatabase) {
            // The defaults here for parent id, item type and global id are what insertShape relies
            // on.
            db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_NAME (" +
                "$COL_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "$COL_NAME TEXT, " +
                "$COL_DESC TEXT," +
                "$COL_TIME INTEGER," +
                "$COL_CLAT DOUBLE NOT NULL, " +
                "$COL_CLON DOUBLE NOT NULL," +
                "$COL_BBOX TEXT NOT NULL, " +
                "$COL_GEOJSON NOT NULL," +
                "$COL_PARENT_ID INTEGER DEFAULT -1," +
                "$COL_TYPE INTEGER DEFAULT 0," +
                "$COL_GLOBAL_ID INTEGER DEFAULT -1" +
                ");")
        }

    }

    /**
     * Passed to UniqueList in deleteShapes so that shapes are matched by row id only.
     */
    class ShapeIdEquality : UniqueList.EqualityChecker<TrackPoint> {

        override fun isSame(o0: TrackPoint, o1: TrackPoint): Boolean {
            return o0.id == o1.id
        }
    }

    companion object : LazyValue<ShapeStore>(::ShapeStore) {

        private const val DB_VERSION = 1
        private const val DB_NAME = "shape.db"
        private const val TABLE_NAME = "shapes"
        private const val COL_NAME = "name"
        private const val COL_ID = "_id"
        private const val COL_DESC = "desc"
        private const val COL_TIME = "time"
        private const val COL_CLAT = "cLat"
        private const val COL_CLON = "cLon"
        private const val COL_BBOX = "bbox"
        private const val COL_GEOJSON = "geojson"
        private const val COL_PARENT_ID = "parentId"
        private const val COL_TYPE = "itemType"
        private const val COL_GLOBAL_ID = "global_id"

        /**
         * Every column except the GeoJSON, so listing shapes does not load their geometry text.
         */
        private val BASE_COLUMNS = arrayOf(COL_ID, COL_NAME, COL_DESC, COL_TIME, COL_CLAT, COL_CLON, COL_BBOX,
                COL_PARENT_ID, COL_TYPE, COL_GLOBAL_ID)
        private val FULL_COLUMNS = arrayOf(COL_ID, COL_NAME, COL_DESC, COL_TIME, COL_CLAT,
                COL_CLON, COL_BBOX, COL_GEOJSON, COL_PARENT_ID, COL_TYPE, COL_GLOBAL_ID)
    }
}
