package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.miberen.mapapp.AppHelper
import geo2.GeoPoint2
import org.json.JSONArray
import org.json.JSONObject
import sync.ColumnType

class ExportHub {

    abstract class JsonExportBase {

        companion object {
            /**
             * legacyKeys and storedKeys are parallel lists: the entry at index i of legacyKeys is
             * renamed to the entry at index i of storedKeys, so both must keep the same length and
             * order.
             */
            private val legacyKeys = arrayListOf("timestamp", "parentId", "itemType")
            private val storedKeys = arrayListOf("time", "parent_id", "item_type")
        }

        /**
         * Builds the common header shared by every export; localID is the row id the rest of the
         * export was read from.
         */
        fun createHeader(ctx: Context, type: String, versionDb: Int, localID: Long): JSONObject {
            val res = JSONObject()
            res.put("type", type)
            res.put("app_pkg", ctx.packageName)
            res.put("version_code", AppHelper.getVersionCode(ctx))
            res.put("version_db", versionDb)
            res.put("inst_local_id", localID)

            return res
        }

        /**
         * Returns the queried rows as a [JSONArray] of column-name/value objects, or null if
         * there are no rows.
         */
        fun queryToJsonArray(dBase: SQLiteDatabase, table: String, proj: Array<String>, selection: String?, sArgs: Array<String>?): JSONArray? {
            // Every value is read with getString, so numbers come out as strings here, unlike
            // rowToJson, which types them through columnType.
            val c = dBase.query(table, proj, selection, sArgs, null, null, null)
            c?.use { cursor ->

                val res = JSONArray()

                // An empty result returns null rather than an empty array, so callers that put
                // this into a JSONObject get no key at all.
                if (cursor.moveToFirst()) {
                    do {
                        val item = JSONObject()
                        for (p in proj) {
                            // getColumnIndex returns -1 for a name missing from the cursor, so
                            // every entry of proj must be a real column of the table.
                            val s = cursor.getString(cursor.getColumnIndex(p))
                            item.put(p, s)
                        }
                        res.put(item)
                    } while (cursor.moveToNext())

                    return res
                }
            }

            return null
        }

        /**
         * Creates a [JSONObject] of the column entries of the first row found for the parameter [where].
         *
         * If [exclusions] is not _null_, each entry will be checked and those matching from the
         * table [proj] will be skipped.
         *
         * @param dBase The database.
         * @param table The name of the database table.
         * @param proj The columns to use.
         * @param where The value of the `_id` column of the row.
         * @param exclusions Optional list of columns to NOT add to the result.
         * @return A [JSONObject] or null.
         */
        fun rowToJson(dBase: SQLiteDatabase, table: String, proj: Array<String>, where: Long, exclusions: Array<String>? = null): JSONObject? {
            // A null exclusions array means nothing is skipped.
            val skipColNames = exclusions?.toList() ?: emptyList()

            // The row is matched on _id, so at most one row is expected; the loop below would
            // merge later rows into the same object, with later values winning.
            val c = dBase.query(table, proj, "_id=?", arrayOf(where.toString()), null, null, null, null)
            c?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val info = JSONObject()
                    do {
                        for (idx in 0 until cursor.columnCount) {
                            val colName = cursor.getColumnName(idx)
                            // The type is looked up from the raw column name, before renaming, so
                            // columnType must be keyed on names such as "parentId", not
                            // "parent_id".
                            val type = columnType(table, colName)
                            if (colName != null) {
                                if (skipColNames.contains(colName)) continue

                                // Skipping is also checked against the raw column name, so
                                // exclusions must use the database names.
                                val key = toStoredKey(colName)
                                when (type) {
                                    ColumnType.Double -> info.put(key, cursor.getDouble(idx))
                                    ColumnType.Long -> info.put(key, cursor.getLong(idx))
                                    else -> info.put(key, cursor.getString(idx) ?: "")
                                }
                            }
                        }

                    } while (cursor.moveToNext())

                    return info
                }
            }

            return null
        }

        /**
         * Get the "proper" (stored) key from the given [key].
         *
         * @param key The key.
         * @return The stored representation.
         */
        private fun toStoredKey(key: String): String {
            val idx = legacyKeys.indexOf(key)
            // Example: "parentId" becomes "parent_id"; a name not in legacyKeys, such as "name",
            // is returned unchanged.
            return if (idx != -1) storedKeys[idx] else key
        }

        /**
         * Each point becomes a [lat, lon] pair in "latlons"; "times" and "altitudes" are only
         * added when requested and share the point index, so entry t of each array belongs to the
         * same point.
         */
        fun trackPointsToJson(trackPoints: ArrayList<out GeoPoint2>, addTime: Boolean, addAlt: Boolean): JSONObject {
            val res = JSONObject()
            val latlons = JSONArray()
            res.put("latlons", latlons)
            val times = if (addTime) JSONArray().also { res.put("times", it) } else null
            val alts = if (addAlt) JSONArray().also { res.put("altitudes", it) } else null

            trackPoints.forEachIndexed { t, gp ->
                latlons.put(JSONArray().put(0, gp.latitude).put(1, gp.longitude))
                if (times != null) times.put(t, gp.time)
                if (alts != null) alts.put(t, gp.altitude)
            }

            return res
        }

        /**
         * Get the matching [ColumnType] for the given [colName].
         *
         * @param table The table.
         * @param colName The column name.
         * @return A [ColumnType], normally a [ColumnType.String], unless the key has a different
         *         type.
         */
        open fun columnType(table: String, colName: String?): ColumnType {
            return when (colName) {
                "global_id", "parentId", "itemType" -> ColumnType.Long
                "icon", "time", "timestamp" -> ColumnType.Long
                "alt" -> ColumnType.Double
                else -> ColumnType.String
            }
        }
    }

    /**
     * Each exporter is created on first use and then reused for later exports through this hub.
     */
    private val waypointExporter by lazy { WaypointJsonExporter() }
    private val trackExporter by lazy { TrackJsonExporter() }
    private val routeExporter by lazy { RouteJsonExporter() }

    /**
     * Get the data of a waypoint as a JSONObject.
     *
     * @param ctx The context to use.
     * @param dBase The waypoints database to use.
     * @param versionDb The database version information for this content.
     * @param itemIDs The item ids; the first one is exported.
     * @return A JSONObject with the waypoints data.
     */
    fun exportWaypoint(ctx: Context, dBase: SQLiteDatabase, versionDb: Int, itemIDs: LongArray): JSONObject {
        return waypointExporter.toJson(ctx, dBase, versionDb, itemIDs)
    }

    /**
     * Get the data of a track as a JSONObject.
     *
     * @param ctx The context to use.
     * @param dBase The tracks database to use.
     * @param versionDb The database version information for this content.
     * @param itemIDs The item ids; the first one is exported.
     * @return A JSONObject with the track data.
     */
    fun exportTrack(ctx: Context, dBase: SQLiteDatabase, versionDb: Int, itemIDs: LongArray): JSONObject {
        return trackExporter.toJson(ctx, dBase, versionDb, itemIDs)
    }

    /**
     * Get the data of a route as a JSONObject.
     *
     * @param ctx The context to use.
     * @param dBase The routes database to use.
     * @param versionDb The database version information for this content.
     * @param itemIDs The item ids; the first one is exported.
     * @return A JSONObject with the route data.
     */
    fun exportRoute(ctx: Context, dBase: SQLiteDatabase, versionDb: Int, itemIDs: LongArray): JSONObject {
        return routeExporter.toJson(ctx, dBase, versionDb, itemIDs)
    }
}
