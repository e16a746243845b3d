/*
 * Builds the JSON export of one route: a header, its routes row as info, and a data object with
 * its points, plus contour points and instruction rows when the route's flags are set.
 */
package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.bulkdownload.RouteDatabase
import export.ExportHub.JsonExportBase
import org.json.JSONObject

class RouteJsonExporter : JsonExportBase() {
    fun toJson(ctx: Context, dBase: SQLiteDatabase, versionDb: Int, itemIDs: LongArray): JSONObject {
        // Only the first id is used, and an empty array throws.
        val localId = itemIDs[0]

        val res = createHeader(ctx, "route", versionDb, localId)

        val info = rowToJson(dBase, "routes", RouteDatabase.routeColumns, localId)
        res.put("info", info)

        val data = JSONObject()
        res.put("data", data)

        val db = RouteDatabase.getInstance(ctx)
        val meta = db.getRoute(localId)
        val routePoints = db.getRoutePoints(localId)

        // Throws if no point list is returned; passing false, false writes only latlons, without
        // times or altitudes.
        val routepoints = trackPointsToJson(routePoints!!, false, false)
        data.put("geopoints", routepoints)

        // The avoidTolls flag adds a routecontour object whose points carry altitudes; a missing
        // route or contour list throws.
        if (meta!!.avoidTolls) {
            val contour = JSONObject()
            data.put("routecontour", contour)
            val contourPoints = db.getContour(localId)
            val jsonpoints = trackPointsToJson(contourPoints!!, false, true)
            contour.put("geopoints", jsonpoints)
        }

        if (meta.avoidHighways) {
            data.put(
                "instructions",
                queryToJsonArray(
                    db.database,
                    "instructions",
                    RouteDatabase.instructionColumns,
                    "route_id=?",
                    arrayOf(localId.toString())
                )
            )
        }

        return res
    }
}
