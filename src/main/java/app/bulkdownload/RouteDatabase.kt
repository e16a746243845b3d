package app.bulkdownload

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import app.common.CommonStrings
import app.core.CoreStrings
import app.geo.GeoMath
import app.geo.IntListCodec
import app.geo.Logger
import app.geo.PathSimplifier
import app.kml.GpxParser
import app.kml.GpxRouteWriter
import app.kml.ImportSettings
import app.kml.KmlReader
import app.kml.KmlReader2
import app.kml.KmlTrackWriter
import app.kml.KmlTrackWriter3
import app.kml.KmzReader
import app.kml.TcxImporter
import app.kml.TrackRecorder
import app.overlay.RouteLister
import com.miberen.mapapp.DatabaseProvider
import com.miberen.mapapp.FileExporter
import com.miberen.mapapp.FileExporter2
import com.miberen.mapapp.Flag
import com.miberen.mapapp.MapUpdateListener
import com.miberen.mapapp.ShareUtils
import com.miberen.mapapp.ShareUtils.FileFormat
import com.miberen.mapapp.SqlHelperBase
import com.miberen.mapapp.StringRes
import export.ExportHub
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.RouteInfo
import geo2.RouteInstruction
import geo2.RouteResult
import geo2.StoredItem
import geo2.TrackPoint
import java.io.File
import java.io.IOException
import java.util.Locale
import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * The database for saved routes.
 */
class RouteDatabase private constructor(context: Context) : DatabaseProvider, RouteLister, FileExporter {

    private val appContext = context.applicationContext
    private val db: SQLiteDatabase = RouteDbHelper(appContext).writableDatabase
    override fun getDatabase(): SQLiteDatabase
        = db

    private val listeners = ArrayList<MapUpdateListener>()

    /**
     * Create and return a JSON representation of the given routes.
     *
     * @param itemIDs The IDs of the routes.
     */
    fun exportToJson(vararg itemIDs: Long): JSONObject {
        return ExportHub().exportRoute(appContext, database, 10, itemIDs)
    }

    /**
     * Update the routes points (route polyline).
     *
     * @param route       The route info, must not be 'null'.
     * @param pathPoints The new path (route polyline) as geopoints.
     * @param tc          Value stored in the route's elev column.
     * @return 'true' on success, 'false' on failure.
     */
    fun updateRoutePoints(
        route: RouteInfo?,
        pathPoints: ArrayList<GeoPoint?>?,
        tc: Int
    ): Boolean {
        require(!(route == null || pathPoints == null)) { "None of the given arguments must be null." }

        val tabName: String
        // A route with contour rows has its new path written to routecontour. Otherwise the new
        // path is written to routepoints.
        if (route.avoidTolls) {
            countContourPoints(route.id)
            tabName = "routecontour"
        } else {
            var dbPtCnt = route.timeSeconds.toLong()
            tabName = "routepoints"
        }

        try {
            database.beginTransaction()

            // The old rows are deleted before the new ones are inserted, inside one transaction.
            // If an insert throws, endTransaction rolls the delete back and the old path is kept.
            val ids = arrayOf(route.id.toString())
            database.delete(tabName, "route_id=?", ids)

            val values = ContentValues()
            values.put("route_id", route.id)
            // One ContentValues object is reused for every row. route_id is set once, while lat,
            // lon and alt are overwritten on each pass.
            for (gp in pathPoints) {
                // A null element in pathPoints throws here, and the whole transaction rolls back.
                values.put("lat", gp!!.latitude)
                values.put("lon", gp.longitude)
                values.put("alt", gp.altitude)
                database.insert(tabName, "route_id", values)
            }
            val values2 = ContentValues()
            values2.put("elev", tc)
            database.update("routes", values2, "_id=?", ids)

            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }


        // Returns true whenever no exception propagates. Insert failures that return -1 are not
        // checked.
        return true
    }

    /**
     * Update the entire content of an existing route with a list of new points.
     * This replaces all old route points and updates name, point count, distance and time.
     *
     * @param route The route info to update.
     * @param points The new list of points.
     * @return The route ID if successful, -1 otherwise.
     */
    fun updateRoute(route: RouteInfo, points: List<GeoPoint>): Long {
        // Exceptions are logged and -1 is returned. The finally block still ends the transaction,
        // which rolls back because setTransactionSuccessful was never reached.
        try {
            val ids = arrayOf(route.id.toString())

            database.beginTransaction()

            val now = System.currentTimeMillis()
            // The stored distance is the length of the new points, not of any existing contour.
            // routecontour rows are left untouched.
            val distance = GeoMath.calc.pathLength(points)

            // Update route metadata
            val values = ContentValues()
            values.put("name", route.label)
            values.put("points", points.size)
            values.put("distance", distance)
            values.put("time", now)
            database.update("routes", values, "_id=?", ids)

            // Delete old points
            database.delete("routepoints", "route_id=?", ids)

            // Insert new points
            val valuesPoints = ContentValues()
            valuesPoints.put("route_id", route.id)
            for (p in points) {
                valuesPoints.put("lat", p.latitude)
                valuesPoints.put("lon", p.longitude)

                // label is removed from the reused ContentValues when a point has none. Otherwise
                // the previous point's label would be written to this row as well.
                val label = p.getExtra("label")
                if (label != null) {
                    valuesPoints.put("label", label)
                } else {
                    valuesPoints.remove("label")
                }

                database.insert("routepoints", "route_id", valuesPoints)
            }

            database.setTransactionSuccessful()
            return route.id
        } catch (e: Exception) {
            Logger.logException(e)
        } finally {
            database.endTransaction()
        }
        return -1L
    }

    /**
     * Update parent ids for the given items in a single transaction.
     */
    fun updateParentIds(items: List<RouteInfo>) {
        // Any failure propagates to the caller after the rollback, so either all parentIds are
        // updated or none are.
        database.beginTransaction()
        try {
            val values = ContentValues()
            for (item in items) {
                values.put("parentId", item.parentId)
                database.update("routes", values, "_id=?", arrayOf(item.id.toString()))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }


    /**
     * Update the route's attributes (pass the values you have changed).
     *
     * @param id The route's ID.
     * @param values The values representing the route attributes.
     * @return 'true' on success, 'false' otherwise.
     */
    fun updateRow(id: Long, values: ContentValues): Boolean {
        val res = database.update("routes", values, "_id=?", arrayOf(id.toString())) > 0
        if (res) {
            // Listeners are only notified when at least one row actually changed.
            notifyRouteChanged(longArrayOf(id))
        }
        return res
    }

    /**
     * Rename an existing route.
     *
     * @param route The route.
     * @return 'true' on success, 'false' otherwise.
     */
    fun renameRoute(route: RouteInfo): Boolean {
        val values = ContentValues()
        values.put("name", route.label)
        values.put("desc", route.summary)
        return updateRow(route.id, values)
    }

    /**
     * Export routes one or multiple routes to the given file format.
     *
     * @param ctx Context.
     * @param format File format.
     * @param toDir Destination directory.
     * @param fileName Optional file name. A name will be automatically generated if `null` is
     * passed.
     * @param itemIDs Database IDs of the routes to be exported.
     * @return The exported file.
     */
    override fun export(
        ctx: Context,
        format: FileFormat,
        toDir: File,
        fileName: String?,
        itemIDs: LongArray
    ): File? {
        if (itemIDs.isEmpty()) return null

        val routes = ArrayList<RouteResult>()
        val routeInfoList = ArrayList<RouteInfo>()
        for (id in itemIDs) {
            // IDs with no matching route are skipped. If none match, an empty list is still
            // exported to the file.
            val routeInfo = getRoute(id) ?: continue
            // Throws if the points query returns a null cursor.
            val rpts = getRoutePoints(id)!!
            val contour = getContour(id)
            routes.add(RouteResult(routeInfo, rpts, contour))
            routeInfoList.add(routeInfo)
        }

        val fName =
            fileName?.let { ShareUtils.withExtension(it, format) } ?: buildFileName(
                format,
                routeInfoList
            )
        val outFile = File(toDir, fName)

        val fileExporter: FileExporter2? = when (format) {
            FileFormat.GPX -> GpxRouteWriter(ctx.getString(CommonStrings.gpx_creator))
            FileFormat.KML -> KmlTrackWriter3()
            FileFormat.KMZ -> KmlTrackWriter()
            else -> {
                null
            }
        }

        // Only GPX, KML and KMZ are supported. Any other format throws before a file is written.
        if (fileExporter == null) throw IllegalArgumentException()

        fileExporter.export(ctx, outFile, routes, null)

        return outFile
    }

    /**
     * @return List of all stored routes as [StoredItem].
     */
    override fun listRoutes(): List<StoredItem> {
        val res = ArrayList<StoredItem>()

        val cols = arrayOf("_id", "name", "desc", "icon", "itemType", "global_id")
        // Only rows with itemType 1 are listed. Only _id and name are read from the wider column
        // set.
        val c = database.query("routes", cols, "itemType=?", arrayOf("1"), null, null, "name ASC")

        c?.use {
            while (it.moveToNext()) {
                val id = it.getLong(it.getColumnIndex("_id"))
                val name = it.getString(it.getColumnIndex("name"))
                res.add(StoredItem(id, name, true))
            }
        }

        return res
    }

    /**
     * Register a [MapUpdateListener] for receiving callback events.
     *
     * @param listener The listener to register.
     */
    fun addListener(listener: MapUpdateListener) {
        synchronized(listeners) {
            listeners.add(listener)
        }
    }

    /**
     * Unregister a [MapUpdateListener] for receiving callback events.
     *
     * @param listener The listener to unregister.
     * @return `true` on success, `false` otherwise.
     */
    fun removeListener(listener: MapUpdateListener): Boolean {
        return synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    /**
     * Create a new route.
     *
     * @param ctx Context.
     * @param name The route's name.
     *
     * @return The database ID of the new route.
     */
    fun createRoute(ctx: Context, name: String): Long {
        val values = ContentValues()
        values.put("name", name)
        values.put("desc", ctx.getString(StringRes.creation_time))
        values.put("time", System.currentTimeMillis())
        values.put("itemType", 1)
        return database.insert("routes", "name", values)
    }

    /**
     * Create a copy of an existing route.
     *
     * @param id The ID of the original route.
     * @param reverse Reverse the route?
     *
     * @return The database ID of the new route.
     */
    fun copyRoute(id: Long, reverse: Boolean): Long {
        // Returns -1 if the source route does not exist, or if it has no points (see below).
        val ri = getRoute(id) ?: return -1L

        var copy = -1L

        val copyName = StringBuilder().apply {
            if (reverse) {
                append(ri.label)
                append(" (")
                append(appContext.getString(StringRes.rev))
                append(")")
            } else {
                append(appContext.getString(StringRes.copy_of, ri.label))
            }
        }.toString()

        // This overwrites the name on the RouteInfo fetched for the copy. It has no effect on the
        // stored original.
        ri.label = copyName
        val rpArr = getRoutePoints(id) ?: return copy

        if (rpArr.isNotEmpty()) {
            if (reverse) {
                // The polyline and the contour are reversed separately, so a reversed copy keeps
                // both in the same direction.
                rpArr.reverse()
            }

            val rpContourArr = getContour(id)
            if (reverse && rpContourArr != null && rpContourArr.isNotEmpty()) {
                rpContourArr.reverse()
            }

            // The copy gets a new time and imported=0. parentId and maneuverCount carry over from
            // the original.
            copy = insertRoute(ri, rpArr, rpContourArr)
        }
        return copy
    }

    /**
     * Insert a new route into the database.
     *
     * @param route The route info.
     * @param points The points of the route polyline.
     * @param contourPoints Optional contour points (not just a simple route).
     *
     * @return The new route's database ID.
     */
    fun insertRoute(route: RouteInfo, points: List<GeoPoint>, contourPoints: List<GeoPoint2>? = null): Long {
        // Empty routes are never stored. -1 is the failure value here, as it is for transaction
        // errors.
        if (points.isEmpty()) return -1L

        val now = System.currentTimeMillis()
        // Distance is measured along the contour when one is given, since it is the detailed path.
        // Otherwise it is measured along the polyline.
        val distance = GeoMath.calc.pathLength(contourPoints ?: points)

        try {
            database.beginTransaction()

            val values = ContentValues()
            values.put("name", route.label)
            values.put("points", points.size)
            values.put("distance", distance)
            values.put("time", now)
            values.put("imported", 0);
            values.put("elev", route.maneuverCount)
            // parentId is only written when set. Otherwise the column default of -1 applies.
            if (route.parentId != -1L) {
                values.put("parentId", route.parentId)
            }

            val routeId = database.insert("routes", "name", values)

            // Save 'simple' route points.
            values.clear()
            values.put("route_id", routeId)

            for (p in points) {
                values.put("lat", p.latitude)
                values.put("lon", p.longitude)
                val label = p.getExtra("label")
                if (label != null) {
                    values.put("label", label)
                } else {
                    values.remove("label")
                }
                database.insert("routepoints", "route_id", values)
            }

            // Save contour points.
            if (contourPoints != null && contourPoints.size > 0) {
                values.clear()
                values.put("route_id", routeId)

                for (p in contourPoints) {
                    values.put("lat", p.latitude)
                    values.put("lon", p.longitude)
                    values.put("alt", p.altitude)
                    database.insert("routecontour", "route_id", values)
                }
            }

            database.setTransactionSuccessful()
            return routeId
        } catch (e: Exception) {
            Logger.logException(e)
        } finally {
            database.endTransaction()
        }

        return -1L
    }

    /**
     * Insert a new full route into the database.
     *
     * @return The new route's database ID.
     */
    fun insertFullRoute(route: RouteResult): Long {
        val routeInfo = route.routeInfo

        val now = System.currentTimeMillis()
        // Distance uses waypoints when they are not null, otherwise settlePoints. The points
        // column always counts settlePoints.
        val distance = GeoMath.calc.pathLength(route.waypoints ?: route.routeSettlePoints)

        try {
            database.beginTransaction()

            val values = ContentValues()
            values.put("name", routeInfo.label)
            values.put("points", route.routeSettlePoints.size)
            values.put("distance", distance)
            values.put("rtime", routeInfo.time)
            values.put("time", now)
            values.put("imported", 0);
            values.put("vehicle", route.name)
            values.put("ascend", route.distance)
            values.put("descend", route.duration)
            values.put("elev", routeInfo.maneuverCount)
            values.put("src", routeInfo.source)
            values.put("parentId", routeInfo.parentId)
            if (!routeInfo.summary.isNullOrBlank()) {
                values.put("desc", routeInfo.summary)
            }

            val routeId = database.insert("routes", "name", values)

            // Save 'simple' route points.
            if (route.hasSettlePoints()) {
                values.clear()
                values.put("route_id", routeId)
                for (p in route.routeSettlePoints) {
                    values.put("lat", p.latitude)
                    values.put("lon", p.longitude)
                    database.insert("routepoints", "route_id", values)
                }
            }

            // Save waypoints.
            if (route.hasWaypoints()) {
                values.clear()
                values.put("route_id", routeId)
                for (p in route.waypoints!!) {
                    values.put("lat", p.latitude)
                    values.put("lon", p.longitude)
                    values.put("alt", p.altitude)
                    database.insert("routecontour", "route_id", values)
                }
            }

            // Save route instructions.
            if (route.hasAlternatives()) {
                values.clear()
                values.put("route_id", routeId)

                for (i in route.alternatives!!) {
                    values.put("txt", i.text)
                    values.put("rtime", i.time)
                    values.put("distance", i.length)

                    // The instruction's start and end indexes are stored as one encoded text
                    // value. queryInstructions decodes it and reads two elements.
                    val interval = intArrayOf(i.index, i.endIndex)

                    values.put("interval", IntListCodec.encodeInts(interval))

                    // The enum ordinal is stored, so reordering TurnType changes the meaning of
                    // existing rows.
                    values.put("sign", i.turn.ordinal)

                    database.insert("instructions", "route_id", values)
                }
            }

            database.setTransactionSuccessful()
            return routeId
        } catch (e: Exception) {
            Logger.logException(e)
        } finally {
            database.endTransaction()
        }

        return -1L
    }

    /**
     * Count all stored routes.
     */
    fun countRoutes(): Long {
        return try {
            database.compileStatement("SELECT COUNT(_id) FROM routes").simpleQueryForLong()
        } catch (e: Exception) {
            Logger.logException(e)
            -1L
        }
    }

    /**
     * Count the contour points of a route.
     *
     * @return The number of contour points or -1 on failure.
     */
    private fun countContourPoints(routeId: Long): Long {
        // The id is written into the SQL text instead of being bound as an argument. Its only
        // effect is to return a count or -1.
        val sql = "SELECT count(*) FROM routecontour WHERE route_id = $routeId"
        Logger.logDebug(sql)
        return try {
            database.compileStatement(sql).simpleQueryForLong()
        } catch (e: Exception) {
            Logger.logException(e)
            -1L
        }
    }

    /**
     * Return stored routes. The routes are ordered by descending item type first.
     *
     * @param where SQL WHERE clause, for limiting the results.
     * @param args Arguments for the where clause.
     * @param order Optional order.
     * @param limit Optional limit.
     */
    fun queryRoutes(
        where: String?,
        args: Array<String>?,
        order: String?,
        limit: String?
    ): ArrayList<RouteInfo> {
        val res = ArrayList<RouteInfo>()

        try {
            val cols = arrayOf("route_id", "lat", "lon")

            val sortOrder = StringBuilder().apply {
                // Results are always ordered by itemType DESC first, so rows with a higher
                // itemType (folders) come before plain routes. A caller's order only breaks ties
                // within the same itemType.
                append("itemType DESC")
                if (order != null) {
                    append(", ").append(order)
                }
            }.toString()

            val c = database.query(
                "routes", ROUTE_COLUMNS, where, args, null, null, sortOrder, limit
            ) ?: return res

            c.use { cr ->
                if (cr.moveToFirst()) {
                    do {
                        val ri = RouteInfo(
                            cr.getLong(cr.getColumnIndex("_id")),
                            cr.getString(cr.getColumnIndex("name"))
                        )
                        ri.profile = cr.getString(cr.getColumnIndex("activity"))
                        ri.summary =  cr.getString(cr.getColumnIndex("desc"))
                        ri.level = cr.getInt(cr.getColumnIndex("icon"))
                        ri.totalDistance = cr.getDouble(cr.getColumnIndex("distance"))
                        // The points count is read into timeSeconds. Code that trusts the field
                        // name gets a point count, not a duration.
                        ri.timeSeconds = cr.getInt(cr.getColumnIndex("points"))
                        ri.time = cr.getLong(cr.getColumnIndex("time"))
                        // The imported column is 1 for file imports (see saveImportedRoute) and 0
                        // for inserted routes. This is what setNavigable receives.
                        ri.navigable = cr.getInt(cr.getColumnIndex("imported")) > 0
                        ri.parentId = cr.getLong(cr.getColumnIndex("parentId"))
                        ri.globalId = cr.getLong(cr.getColumnIndex("global_id"))
                        ri.isFolder = cr.getInt(cr.getColumnIndex("itemType")) > 0
                        ri.maneuverCount = cr.getInt(cr.getColumnIndex("elev"))
                        ri.source = cr.getInt(cr.getColumnIndex("src"))
                        // A nonzero elev value marks the route as tracked. updateRoutePoints
                        // writes its tc argument into elev, so that argument also controls this
                        // flag.
                        ri.tracked = ri.maneuverCount > 0

                        // Check for contour points.
                        ri.avoidTolls = false
                        // Runs one extra query per route row to set isAvoidTolls. The flag is true
                        // when at least one routecontour row exists for the route.
                        var cr2 = database.query(
                            "routecontour",
                            cols,
                            "route_id=?",
                            arrayOf(ri.id.toString()),
                            null,
                            null,
                            null,
                            null
                        )

                        if (cr2 != null) {
                            // A cursor positioned on its first row already means count > 0. The
                            // extra check changes nothing.
                            if (cr2.moveToFirst() && cr2.count > 0) {
                                ri.avoidTolls = true
                            }
                            cr2.close()
                        }

                        // Check for instructions.
                        try {
                            cr2 = database.query(
                                "instructions",
                                INSTRUCTION_COLUMNS,
                                "route_id=?",
                                arrayOf(ri.id.toString()),
                                null,
                                null,
                                null,
                                null
                            )
                            cr2?.use {
                                if (it.moveToFirst() && it.count > 0) {
                                    ri.avoidHighways = true
                                }
                            }
                        } catch (e: Exception) {
                            Logger.logException(e)
                        }

                        res.add(ri)
                    } while (cr.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return res
    }

    /**
     * Get the routes with the given IDs.
     *
     * @param ids The route IDs.
     * @return The routes.
     */
    fun getRoutesByIds(ids: List<Number>): List<RouteInfo>? {
        // An empty list returns null instead of an empty list, so callers must handle both.
        if (ids.isEmpty()) {
            return null
        }

        // One "?" placeholder per id. For example, ids [3, 7] give "_id IN (?, ?)" with args ["3",
        // "7"].
        val args = Array(ids.size) {""}

        val sb = StringBuilder().apply {
            append("_id IN (")
            for (i in ids.indices) {
                append("?")
                if (i < ids.size - 1) {
                    append(", ")
                }
                args[i] = ids[i].toLong().toString()
            }
            append(")")
        }.toString()

        return queryRoutes(sb, args, null, null)
    }

    /**
     * Get the routes with the given IDs.
     *
     * @param ids The route IDs.
     * @return The routes.
     */
    fun getRoutesByIdArray(ids: LongArray): List<RouteInfo>? {
        return getRoutesByIds(ids.toList())
    }

    /**
     * Get a route by its ID.
     *
     * @return The route or 'null'.
     */
    fun getRoute(id: Long): RouteInfo? {
        return queryRoutes("_id=?", arrayOf(id.toString()), null, null).firstOrNull()
    }

    /**
     * Read a route point from the current cursor row, including its optional label.
     */
    private fun readPoint(cursor: Cursor): GeoPoint {
        val lat = cursor.getDouble(cursor.getColumnIndex("lat"))
        val lon = cursor.getDouble(cursor.getColumnIndex("lon"))
        val alt = cursor.getFloat(cursor.getColumnIndex("alt"))
        val point = GeoPoint(lat, lon, alt)
        // A failed label read is logged, and the point is returned without a label.
        try {
            val label = cursor.getString(cursor.getColumnIndex("label"))
            if (!label.isNullOrEmpty()) {
                point.putExtra("label", label)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return point
    }

    /**
     * Query the routepoints table for route points.
     *
     * @param where SQL WHERE clause, for limiting the results.
     * @param args Arguments for the where clause.
     * @param order Optional order.
     * @private
     * @return List of [GeoPoint].
     */
    private fun queryPoints(where: String?, args: Array<String>?, order: String?): ArrayList<GeoPoint>? {
        val cr = database.query(
            "routepoints", ROUTEPOINT_COLUMNS, where, args, null, null, order
        ) ?: return null

        return cr.use {
            val res = ArrayList<GeoPoint>()

            while (it.moveToNext()) {
                res.add(readPoint(it))
            }
            res
        }
    }

    /**
     * Query the routecontour table for route points.
     *
     * @param where SQL WHERE clause, for limiting the results.
     * @param args Arguments for the where clause.
     * @param order Optional order.
     * @private
     * @return List of [GeoPoint].
     */
    private fun queryContour(where: String?, args: Array<String>?, order: String?): ArrayList<GeoPoint>? {
        val c = database.query(
            "routecontour", CONTOUR_COLUMNS, where, args, null, null, order
        ) ?: return null

        return c.use {
            val res = ArrayList<GeoPoint>()

            while (it.moveToNext()) {
                val lat = it.getDouble(it.getColumnIndex("lat"))
                val lon = it.getDouble(it.getColumnIndex("lon"))
                val alt = it.getFloat(it.getColumnIndex("alt"))
                res.add(GeoPoint(lat, lon, alt))
            }

            // Returns null, not an empty list, when a route has no contour rows. Callers treat
            // null as "no contour".
            if (res.isEmpty()) null else res
        }
    }

    /**
     * Query the instructions table for route maneuvers.
     *
     * @param where SQL WHERE clause, for limiting the results.
     * @param args Arguments for the where clause.
     * @param order Optional order.
     *
     * @return List of [RouteInstruction].
     */
    private fun queryInstructions(where: String?, args: Array<String>?, order: String?): ArrayList<RouteInstruction>? {
        val cr = database.query(
            "instructions", INSTRUCTION_COLUMNS, where, args, null, null, order
        ) ?: return null

        return cr.use {
            // Returns null when no instruction rows exist.
            if (it.moveToFirst()) {
                val res = ArrayList<RouteInstruction>()

                do {
                    val inst = RouteInstruction()
                    inst.setId(it.getLong(it.getColumnIndex("_id")))
                    inst.text = it.getString(it.getColumnIndex("txt"))
                    inst.length = it.getDouble(it.getColumnIndex("distance"))
                    inst.time = it.getLong(it.getColumnIndex("rtime"))
                    inst.turn =
                        RouteInstruction.TurnType.values()[it.getInt(it.getColumnIndex("sign"))]
                    val intr = IntListCodec.decodeInts(it.getString(it.getColumnIndex("interval")))
                    if (intr != null) {
                        inst.index = intr[0]
                        inst.endIndex = intr[1]
                    }
                    res.add(inst)
                } while (it.moveToNext())

                res
            } else {
                null
            }
        }
    }

    /**
     * Get all the points of a route.
     *
     * @param routeId Row ID of the route.
     * @return List of [GeoPoint]
     */
    fun getRoutePoints(routeId: Long): ArrayList<GeoPoint>? {
        return queryPoints(
            "route_id=?", arrayOf(routeId.toString()), null
        )
    }

    /**
     * Get all contour points of a route.
     *
     * @param routeId Row ID of the route.
     * @return List of [GeoPoint]
     */
    fun getContour(routeId: Long): ArrayList<GeoPoint>? {
        return queryContour(
            "route_id=?", arrayOf(routeId.toString()), null
        )
    }

    /**
     * Get all intructions of a route.
     *
     * @param routeId Row ID of the route.
     * @return List of [RouteInstruction].
     */
    fun getInstructions(routeId: Long): ArrayList<RouteInstruction>? {
        return queryInstructions(
            "route_id =?", arrayOf(routeId.toString()), null
        )
    }

    /**
     * Get the first point of a route, if found (one would expect that).
     *
     * @param routeId Row ID of the route.
     * @return The first [GeoPoint] of the route polyline.
     */
    fun getFirstPoint(routeId: Long): GeoPoint? {
        val c = database.query(
            "routepoints",
            ROUTEPOINT_COLUMNS,
            "route_id=?",
            arrayOf(routeId.toString()),
            null,
            null,
            null,
            "1"
        )
            ?: return null

        return c.use {
            if (it.moveToFirst()) readPoint(it) else null
        }
    }

    fun importFile(
        ctx: Context,
        fmt: FileFormat?,
        uri: Uri,
        trkName: String?,
        hints: ImportSettings?,
        simplify: Flag?
    ): LongArray? {
        // An explicit fmt takes priority over detection from the uri. If neither gives a format,
        // the method throws.
        @Suppress("NAME_SHADOWING") val fmt = fmt
            ?: ShareUtils.formatFromUri(ctx, uri) ?: throw IllegalArgumentException(
                ctx.getString(
                    CoreStrings.unknown_file_format
                )
            )

        val applyDp = simplify ?: Flag()

        // Unsupported formats give a null reader, so the method returns null without throwing.
        val reader: KmlReader? = when (fmt) {
            FileFormat.KMZ -> { KmzReader() }
            FileFormat.KML -> { KmlReader2() }
            FileFormat.TCX -> { TcxImporter() }
            FileFormat.GPX -> { GpxParser(true) }
            else -> { null }
        }

        return reader?.let {
            try {
                val handler = TrackRecorder()
                it.readUri(ctx, handler, uri, hints)

                // Only the first segment of the first track is imported. Any other tracks and
                // segments are ignored.
                if (handler.getTracks().isNotEmpty()) {
                    val track = handler.getTracks()[0]
                    if (track.hasSegments()) {
                        val trkPoints = track.segments.first().points
                        if (!trkPoints.isNullOrEmpty()) {
                            saveImportedRoute(
                                track.segments.first().points!!,
                                trkName ?: ctx.getString(
                                    CoreStrings.p_trk
                                ),
                                applyDp.isSet
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (e: SAXException) {
                // SAX parse errors are rethrown as IOException. Other exceptions pass through
                // unchanged.
                throw IOException(e.localizedMessage)
            }
        }
    }

    /**
     * Store imported track points as a new route. When [applyDp] is set, the points are
     * simplified and the original points are stored as contour.
     */
    private fun saveImportedRoute(points: ArrayList<TrackPoint>, trackName: String, applyDp: Boolean): LongArray? {
        // The distance is always the length of the unsimplified points, even when simplified
        // points are stored.
        val origLength = GeoMath.calc.pathLength(points)

        var routePoints: List<TrackPoint> = if (applyDp) ArrayList() else points
        val additionalPoints = if (applyDp) points else null
        if (applyDp) {
            // The simplifier is run with tolerance 25.0. Its result becomes the routepoints, and
            // the original points go to routecontour.
            routePoints = PathSimplifier(PathSimplifier.PointOps.VectorPointOps(), TrackPoint(0.0, 0.0)).simplify(25.0f, points) as List<TrackPoint>
        }

        return try {
            database.beginTransaction()

            val now = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("name", if (applyDp) "$trackName (DP)" else trackName)
                put("points", routePoints.size)
                put("distance", origLength)
                put("time", now)
                put("imported", 1)
            }
            val routeId = database.insert("routes", "name", values)

            values.clear()
            values.put("route_id", routeId)

            for (p in routePoints) {
                values.put("lat", p.latitude)
                values.put("lon", p.longitude)
                database.insert("routepoints", "route_id", values)
            }

            if (additionalPoints != null && additionalPoints.size > 0) {
                values.clear()
                values.put("route_id", routeId)
                for (p in additionalPoints) {
                    values.put("lat", p.latitude)
                    values.put("lon", p.longitude)
                    database.insert("routecontour", "route_id", values)
                }
            }

            database.setTransactionSuccessful()
            longArrayOf(routeId)
        } catch (e: Exception) {
            Logger.logException(e)
            null
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete a route with all its points.
     *
     * @param routeId Row id of the route.
     */
    private fun deleteRoute(routeId: Long) {
        try {
            database.beginTransaction()

            val ids = arrayOf(routeId.toString())
            // Rows in the instructions table are not deleted here.
            database.delete("routes", "_id=?", ids)
            database.delete("routepoints", "route_id=?", ids)
            database.delete("routecontour", "route_id=?", ids)
            database.setTransactionSuccessful()
        } catch (e: Exception) {
            Logger.logException(e)
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Delete a bunch of routes.
     *
     * @param idArr Array of route IDs.
     */
    fun deleteRoutes(idArr: LongArray) {
        // deleteRoute opens nested transactions. Because deleteRoute catches its own exceptions,
        // one failed nested transaction is logged but still makes this outer commit fail.
        try {
            database.beginTransaction()

            for (id in idArr) {
                deleteRoute(id)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Give the route a name that does not already exist.
     * Example: Given the base name is 'MyRoute',
     * names checked might be 'MyRoute 1', *My Route 2', 'MyRoute 3', ...
     */
    fun uniqueRouteName(baseName: String): String {
        val rc = arrayOf("_id", "name")
        val existingList = ArrayList<String>()
        database.query("routes", rc, null, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                do {
                    // Existing names are compared trimmed and lowercased. The candidate below is
                    // lowercased but not trimmed.
                    val n = it.getString(it.getColumnIndex("name")).trim().lowercase(Locale.ROOT)
                    existingList.add(n)
                } while (it.moveToNext())
            }
        }

        val sb = StringBuilder(baseName).append(" ")

        var tries = 1
        var isUnique: Boolean
        // Tries suffixes 1 to 998. For example, if "route 1" exists, "Route" gives "Route 2". When
        // all are taken, the base name is returned unchanged.
        while (tries < 999) {
            val size = sb.length
            sb.append("$tries")

            isUnique = !existingList.contains(sb.toString().lowercase())

            if (isUnique) {
                return sb.toString()
            } else {
                // Removes only the numeric suffix, keeping "baseName " for the next try.
                sb.delete(size, sb.length)
            }
            tries++
        }

        return baseName
    }

    /**
     * Build an export file name for the given [RouteInfo]s.
     */
    private fun buildFileName(fa: FileFormat, routeInfoList: ArrayList<RouteInfo>): String {
        return ShareUtils.makeFileName(fa, appContext.getString(CoreStrings.p_trk), appContext.getString(StringRes.routes), routeInfoList)
    }

    /**
     * Notify all attached [MapUpdateListener]s about a change in the one or several routes.
     */
    private fun notifyRouteChanged(ids: LongArray) {
        // Listeners are read without the lock that addListener and removeListener use. All
        // listeners are sent onItemsRemoved, even when the route was only changed.
        if (listeners.isNotEmpty()) {
            for (listener in listeners) {
                listener.onItemsRemoved(MapUpdateListener.ItemType.ROUTE, ids)
            }
        }
    }

    /**
     * The SQLite database helper.
     */
    class RouteDbHelper(context: Context) : SQLiteOpenHelper(
        context, "routes.db", null, 10
    ) {

        /**
         * Used by both onCreate and the V5 upgrade. It has no IF NOT EXISTS, so running it a
         * second time on the same database throws.
         */
        private val createIndexSql = "CREATE INDEX rp_route_ids ON routepoints(route_id)"

        /**
         * Any SQLException is only logged. If it fires, the tables created before the failing
         * statement stay in place and the rest are missing.
         */
        override fun onCreate(db: SQLiteDatabase) {
            try {
                // Schema version 10. Columns added by onUpgrade must also appear here, because a
                // fresh install runs only onCreate and an upgraded install runs only onUpgrade.
                db.execSQL("CREATE TABLE IF NOT EXISTS routes (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,time INTEGER,elev INTEGER DEFAULT 0,src INTEGER DEFAULT 0,rtime INTEGER,bbox TEXT,vehicle TEXT,ascend DOUBLE,descend DOUBLE,imported INTEGER,type INTEGER DEFAULT 0,provider TEXT,itemType INTEGER DEFAULT 0,parentId INTEGER DEFAULT -1,global_id INTEGER DEFAULT -1);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routepoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE,label TEXT);")
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);")
                db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);")
                db.execSQL(createIndexSql)
            } catch (e: SQLException) {
                Logger.logException(e)
            }
        }

        /**
         * Each step checks both bounds, so a jump such as 3 to 10 runs every later step in order,
         * and a database created at version 10 runs none.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // V2 adds a label field to the route points table
            if (oldVersion < 2 && newVersion >= 2) {
                db.execSQL("ALTER TABLE routepoints ADD COLUMN label Text;")
            }

            // V3 adds the new table to hold contour points.
            if (oldVersion < 3 && newVersion >= 3) {
                // Uses IF NOT EXISTS, so this step also succeeds when the table is already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS routecontour (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,alt DOUBLE);")
            }

            // V4 adds columns for route identification & hierarchy
            if (oldVersion < 4 && newVersion >= 4) {
                Logger.logMessage("Upgrading route database from version " + oldVersion + " to " + newVersion)
                db.beginTransaction()
                try {
                    var sql = StringBuilder("ALTER TABLE ").append("routes")
                        .append(" ADD COLUMN ").append("itemType")
                        .append(" INTEGER DEFAULT 0;").toString()
                    db.execSQL(sql)

                    sql = StringBuilder("ALTER TABLE ").append("routes")
                        .append(" ADD COLUMN ").append("parentId")
                        .append(" INTEGER DEFAULT -1;").toString()
                    db.execSQL(sql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // V5 adds an index to the routepoints table
            if (oldVersion < 5 && newVersion >= 5) {
                db.beginTransaction()
                try {
                    Logger.logMessage("Upgrading route db to version 5. Creating index and adding column...")
                    Logger.logMessage(createIndexSql)

                    db.execSQL(createIndexSql)

                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // V6 adds the column for elevation data
            if (oldVersion < 6 && newVersion >= 6) {
                db.beginTransaction()
                try {
                    Logger.logMessage("Upgrading route db to version 6. Adding column elev...")
                    db.execSQL("ALTER TABLE routes ADD COLUMN elev INTEGER DEFAULT 0;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // V7 adds the routing columns.
            if (oldVersion < 7 && newVersion >= 7) {
                Logger.logMessage("Upgrading route db to version 7. Adding routing columns ...")
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN src INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN rtime INTEGER;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN bbox TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN vehicle TEXT;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN ascend DOUBLE;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN descend DOUBLE;")

                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Logger.logException(e)
                } finally {
                    db.endTransaction()
                }
            }

            // V8 adds the new 'instructions' table.
            if (oldVersion < 8 && newVersion >= 8) {
                Logger.logMessage("Upgrading route db to version 8. Adding route instructions table ...")
                db.beginTransaction()
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS instructions (_id INTEGER PRIMARY KEY AUTOINCREMENT,route_id INTEGER NOT NULL,txt TEXT,distance DOUBLE,rtime INTEGER,interval TEXT,sign INTEGER DEFAULT 0,exit_no INTEGER,turn_angle DOUBLE);")
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Logger.logException(e)
                } finally {
                    db.endTransaction()
                }
            }

            // V9 adds the 'global_id' column.
            if (oldVersion < 9 && newVersion >= 9) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN global_id INTEGER DEFAULT -1;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }

            // V10 adds the 'type' and 'provider' columns.
            if (oldVersion < 10 && newVersion >= 10) {
                db.beginTransaction()
                try {
                    db.execSQL("ALTER TABLE routes ADD COLUMN type INTEGER DEFAULT 0;")
                    db.execSQL("ALTER TABLE routes ADD COLUMN provider TEXT;")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        companion object
    }

    /**
     * Instances are created only through this companion, because the constructor is private.
     */
    companion object : SqlHelperBase<RouteDatabase>(::RouteDatabase) {

        const val MAX_ITEMS = 8

        /**
         * The columns of the routes table.
         */
        private val ROUTE_COLUMNS = arrayOf(
            "_id", "name", "activity",
            "desc",
            "icon",
            "distance",
            "points",
            "time",
            "elev",
            "src",
            "imported",
            "itemType",
            "parentId",
            "global_id"
        )

        /**
         * The columns of the routepoints table.
         */
        private val ROUTEPOINT_COLUMNS = arrayOf(
            "route_id",
            "lat",
            "lon",
            "alt",
            "label"
        )

        /**
         * The columns of the routecontour table.
         */
        private val CONTOUR_COLUMNS = arrayOf(
            "route_id",
            "lat",
            "lon",
            "alt"
        )

        /**
         * The columns of the instructions table.
         */
        private val INSTRUCTION_COLUMNS = arrayOf(
            "_id",
            "route_id",
            "txt",
            "distance",
            "rtime",
            "interval",
            "sign"
        )

        /**
         * The columns of the routes table.
         *
         * @return Resulting columns.
         */
        val routeColumns: Array<String>
            get() = ROUTE_COLUMNS

        /**
         * The columns of the instructions table.
         *
         * @return Resulting columns.
         */
        val instructionColumns: Array<String>
            get() = INSTRUCTION_COLUMNS
    }
}
