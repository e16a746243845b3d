/*
 * Persists measured polygons in a local SQLite table and turns rows back into ShapeItem objects.
 * On save, toContentValues rebuilds a PolygonObject from the item's points to get the center and
 * the GeoJSON geometry text, and both are stored with the label and the other fields. On read,
 * queryMeasurements parses that geometry text and takes the points of its first polygon, so what
 * is saved by insertMeasurement or updateMeasurement is what loadMeasurement and export read back.
 * The companion passes the private constructor to SqlHelperBase, and the writable database is
 * opened as soon as an instance is built.
 */
package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.drawing.objects.PolygonObject
import app.geo.Logger
import app.geo.io.GeoJsonReader
import app.kml.KmlPlacemarkWriter
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.SqlHelperBase
import com.miberen.mapapp.StringRes
import geo2.ShapeItem
import java.io.File

/**
 * Store for measurements.
 */
class MeasurementStore private constructor(context: Context) : DatabaseProvider, FileExporter {

    private val appContext = context.applicationContext
    /**
     * Opened when the store is constructed and used by every query, insert, update, delete and
     * count below.
     */
    private val database = MeasurementDbHelper(appContext).writableDatabase
    override fun getDatabase(): SQLiteDatabase = database

    /**
     * COL_ID is never put here, so an insert gets a new autoincrement id and an update keeps the
     * row's id. COL_TIME is always reset to the current time, so an update also changes the stored
     * time.
     */
    private fun toContentValues(info: ShapeItem): ContentValues {
        // The -1L polygon is used only to compute the center and the geometry JSON from the item's
        // points.
        val poly = PolygonObject(appContext, -1L)
        poly.addPoints(info.polygon)
        val cv = ContentValues()
        cv.put(MeasurementStore.COL_NAME, info.label)
        cv.put(MeasurementStore.COL_DESC, info.description)
        // COL_TYPE holds the item's pointCount and COL_ZOOM holds its style, and queryMeasurements
        // reads them back into the same ShapeItem positions.
        cv.put(MeasurementStore.COL_TYPE, info.pointCount)
        cv.put(MeasurementStore.COL_TIME, System.currentTimeMillis())
        cv.put(MeasurementStore.COL_CENTER_LAT, poly.center.latitude)
        cv.put(MeasurementStore.COL_CENTER_LON, poly.center.longitude)
        cv.put(MeasurementStore.COL_ZOOM, info.style)
        cv.put(MeasurementStore.COL_GEOMETRY_JSON, poly.toGeometryJson().toString())
        return cv
    }

    /**
     * Only the first id is exported, and first() throws on an empty array. Returns null when no
     * row has that id.
     */
    override fun export(ctx: Context, format: ShareUtils.FileFormat, toDir: File, name: String?, itemIDs: LongArray): File? {
        val mi = loadMeasurement(itemIDs.first())
        return if (mi != null) {
            val kmlPlacemarkWriter = KmlPlacemarkWriter()
            // Without a given name, the file name is the localized measurement label plus the id,
            // so id 7 gives "<label>_7.kml".
            val filename = name ?: "${ctx.getString(StringRes.measurement)}_${mi.id}"
            kmlPlacemarkWriter.writeSingle(ctx, File(toDir, "$filename.kml"), mi)
        } else null
    }

    /**
     * Deletes measurements.
     *
     * @param ids The ids (identifier) of the objects to delete.
     *
     * @return The actual deleted records.
     */
    fun deleteMeasurements(ids: Array<Long>): Int {
        // All deletes share one transaction. If any delete throws, endTransaction runs without the
        // success mark, so the whole batch is rolled back and the exception propagates. The count
        // adds the rows each delete removed, so a repeated id adds 0 the second time.
        return try {
            var deleted = 0
            database.beginTransaction()
            for (id in ids) {
                deleted += database.delete(MeasurementStore.TABLE_NAME, "${MeasurementStore.COL_ID}=?", arrayOf(id.toString()))
            }
            database.setTransactionSuccessful()
            deleted
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns the single matching row as a ShapeItem, or null when there is none.
     */
    fun loadMeasurement(id: Long): ShapeItem? = queryMeasurements("${MeasurementStore.COL_ID} = ?", arrayOf(id.toString())).firstOrNull()

    /**
     * Rows come back in ascending id order. With no selection, every measurement is returned. The
     * cursor is closed by use even if parsing throws.
     */
    fun queryMeasurements(selection: String? = null, selectionArgs: Array<String>? = null): ArrayList<ShapeItem> {
        val result = ArrayList<ShapeItem>()
        val reader = GeoJsonReader(appContext)

        database.query(MeasurementStore.TABLE_NAME,
                arrayOf(MeasurementStore.COL_ID, MeasurementStore.COL_NAME, MeasurementStore.COL_DESC, MeasurementStore.COL_TIME, MeasurementStore.COL_TYPE, MeasurementStore.COL_CENTER_LAT, MeasurementStore.COL_CENTER_LON, MeasurementStore.COL_ZOOM, MeasurementStore.COL_GEOMETRY_JSON),
                selection, selectionArgs, null, null, MeasurementStore.COL_ID).use { c ->
            while (c.moveToNext()) {
                val gjStr = c.getString(c.getColumnIndex(MeasurementStore.COL_GEOMETRY_JSON))
                // Geometry is NOT NULL in the schema, so the !! expects every row to have it.
                // Parsing and first() throw if a row holds no polygon.
                val col = reader.parseGeoJson(appContext, gjStr!!)
                val points = ArrayList<geo2.GeoPoint2>(col.polygons.first().getPoints())
                result.add(ShapeItem(
                        c.getLong(c.getColumnIndex(MeasurementStore.COL_ID)),
                        c.getString(c.getColumnIndex(MeasurementStore.COL_NAME)),
                        c.getString(c.getColumnIndex(MeasurementStore.COL_DESC)),
                        c.getLong(c.getColumnIndex(MeasurementStore.COL_TIME)),
                        c.getInt(c.getColumnIndex(MeasurementStore.COL_TYPE)),
                        c.getDouble(c.getColumnIndex(MeasurementStore.COL_CENTER_LAT)),
                        c.getDouble(c.getColumnIndex(MeasurementStore.COL_CENTER_LON)),
                        c.getInt(c.getColumnIndex(MeasurementStore.COL_ZOOM)),
                        points))
            }
        }
        return result
    }

    /**
     * Returns -1 when the query fails, after logging the error, so callers can tell a failure from
     * an empty table.
     */
    fun countMeasurements(): Long {
        return try {
            val sql = "SELECT COUNT(${MeasurementStore.COL_ID}) FROM ${MeasurementStore.TABLE_NAME}"
            database.compileStatement(sql).simpleQueryForLong()
        } catch (e: Exception) {
            Logger.logError(e)
            -1L
        }
    }

    /**
     * Insert a measurement into the DB.
     *
     * @param measurementInfo The [ShapeItem] to save.
     * @return The rowId of the inserted measurement.
     */
    fun insertMeasurement(measurementInfo: ShapeItem): Long = database.insert(MeasurementStore.TABLE_NAME, MeasurementStore.COL_ID, toContentValues(measurementInfo))

    /**
     * Updates a measurement in the DB.
     *
     * @param measurementInfo The [ShapeItem] to save.
     */
    fun updateMeasurement(measurementInfo: ShapeItem) {
        // Rewrites every column from the item for the row matching its id. No row changes if that
        // id does not exist.
        database.update(MeasurementStore.TABLE_NAME, toContentValues(measurementInfo), "${MeasurementStore.COL_ID}=?", arrayOf(measurementInfo.id.toString()))
    }

    private class MeasurementDbHelper(context: Context) : SQLiteOpenHelper(context, MeasurementStore.DB_NAME, null, MeasurementStore.DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS ${MeasurementStore.TABLE_NAME} (${MeasurementStore.COL_ID} INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "${MeasurementStore.COL_NAME} TEXT, ${MeasurementStore.COL_DESC} TEXT,${MeasurementStore.COL_TIME} INTEGER,${MeasurementStore.COL_TYPE} INTEGER," +
                "${MeasurementStore.COL_CENTER_LAT} DOUBLE NOT NULL, ${MeasurementStore.COL_CENTER_LON} DOUBLE NOT NULL,${MeasurementStore.COL_ZOOM} INTEGER," +
                "${MeasurementStore.COL_GEOMETRY_JSON} TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    }

    companion object : SqlHelperBase<MeasurementStore>(::MeasurementStore) {

        private const val DB_VERSION = 1
        const val DB_NAME = "measurements.db"
        const val TABLE_NAME = "measurements"
        const val COL_NAME = "name"
        const val COL_ID = "_id"
        const val COL_DESC = "desc"
        const val COL_TIME = "time"
        const val COL_TYPE = "type"
        const val COL_CENTER_LAT = "centerLat"
        const val COL_CENTER_LON = "centerLon"
        const val COL_ZOOM = "zoom"
        private const val COL_GEOMETRY_JSON = "points_json"

    }
}
