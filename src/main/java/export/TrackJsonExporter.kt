/*
 * Builds the JSON export of one track: a header, its tracks row as info, and a data object holding
 * its points and segment rows. The track's info flags decide which per-point arrays are written.
 */
package export

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns
import app.bulkdownload.TrackDatabase
import export.ExportHub.JsonExportBase
import org.json.JSONArray
import org.json.JSONObject

class TrackJsonExporter : JsonExportBase() {

    fun toJson(ctx: Context, dBase: SQLiteDatabase, versionDb: Int, itemIDs: LongArray): JSONObject {
        // first() throws on an empty id array.
        val localId = itemIDs.first()

        val res = createHeader(ctx, "track", versionDb, localId)

        // The _id column is queried but left out of the result. itemType and parentId are written
        // as item_type and parent_id, and icon, time, itemType and parentId are read as longs.
        val info = rowToJson(
            dBase,
            "tracks",
            arrayOf(
                "_id",
                "name",
                "desc",
                "activity",
                "icon",
                "distance",
                "points",
                "segments",
                "time",
                "duration",
                "avg_speed",
                "max_speed",
                "imported",
                "itemType",
                "parentId",
                "meta"
            ),
            localId,
            arrayOf(BaseColumns._ID)
        )
        res.put("info", info)

        val data = JSONObject()
        res.put("data", data)

        val db = TrackDatabase.getInstance(ctx)
        val meta = db.getTrackInfo(localId)

        res.put("data", data)

        val tPoints = db.queryPointsOfTrack(localId)
        // Latlons are always written; times are added when isVisible() is true and altitudes when
        // isSelected3() is.
        val points = trackPointsToJson(tPoints!!, meta!!.isVisible(), meta.isSelected3())

        data.put("geopoints", points)

        val accuraciesA: JSONArray? = if (meta.isFavorite()) {
            JSONArray().also { points.put("accuracies", it) }
        } else null

        val speedsA: JSONArray? = if (meta.isLocked()) {
            JSONArray().also { points.put("speeds", it) }
        } else null

        // Both arrays follow point order: accuracies are set by index as doubles, and speeds are
        // appended.
        tPoints.forEachIndexed { idx, gp ->
            if (accuraciesA != null) accuraciesA.put(idx, gp.accuracy.toDouble())
            if (speedsA != null) speedsA.put(gp.speed)
        }

        data.put(
            "tracksegments",
            queryToJsonArray(
                dBase,
                "tracksegments",
                TrackDatabase.segmentColumns,
                "track_id =?",
                arrayOf(localId.toString())
            )
        )

        return res
    }
}
