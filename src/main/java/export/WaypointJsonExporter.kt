/*
 * Exports one waypoint by reading its row twice: name and desc become info, and the other columns
 * of WaypointStore.columns become data.
 */
package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import app.bulkdownload.WaypointStore
import export.ExportHub.JsonExportBase
import org.json.JSONObject

class WaypointJsonExporter : JsonExportBase() {

    fun toJson(ctx: Context, dBase: SQLiteDatabase, versionDb: Int, itemIDs: LongArray): JSONObject {
        val waypointId = itemIDs.first()
        val res = createHeader(ctx, "waypoint", versionDb, waypointId)
        val excludedColumns = arrayOf(BaseColumns._ID)
        val baseColumns = arrayOf(BaseColumns._ID, "name", "desc")

        val info = rowToJson(dBase, "waypoints", baseColumns, waypointId, excludedColumns)
        // Excluding baseColumns keeps _id, name and desc out of data, so no field appears in both.
        val data = rowToJson(dBase, "waypoints", WaypointStore.columns, waypointId, baseColumns)

        res.put("info", info)
        res.put("data", data)

        return res
    }
}
