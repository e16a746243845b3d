/*
 * Finds waypoints whose name or description starts with the search term, ignoring case, by
 * querying the waypoints table of the store's database, and turns up to 25 rows into SearchResult
 * entries. Failures are logged rather than thrown: a failed query yields an empty list, and a
 * failed row read keeps the rows already converted.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.bulkdownload.WaypointStore
import geo2.BoundingBox
import res.CommonStringRes
import geo.search.SearchProvider
import geo.search.SearchResult

/**
 * Local waypoint search.
 */
class WaypointSearch : SearchProvider {

    override val isEnabled = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): ArrayList<SearchResult> {

        val wpMgr = WaypointStore.get(ctx)
        val db = wpMgr.getDatabase()

        val result = ArrayList<SearchResult>()
        // Example: "  Ber " becomes "ber%", which matches "Berlin hut"; an empty term becomes "%"
        // and matches any row, still capped at 25.
        val st = searchTerm.trim().lowercase()

        val cursor = try {
            db.query(
                "waypoints",
                arrayOf("_id", "name", "desc", "lat", "lon"),
                "lower(name) LIKE ? OR lower(desc) LIKE ? LIMIT 25",
                arrayOf("$st%", "$st%"), null, null, null
            )
        } catch (e: Exception) {
            Logger.logException(e)
            return result
        }

        try {
            cursor.use {
                while (it.moveToNext()) {
                    val id = it.getLong(it.getColumnIndex("_id"))
                    val name = it.getString(it.getColumnIndex("name"))
                    val desc = it.getString(it.getColumnIndex("desc"))
                    val lat = it.getDouble(it.getColumnIndex("lat"))
                    val lon = it.getDouble(it.getColumnIndex("lon"))

                    // A null name throws here and ends the loop through the outer catch.
                    result.add(SearchResult(ctx.getString(CommonStringRes.waypoint), name!!, lat, lon, desc).apply {
                        category = "Waypoint"
                        type = 1; itemId = id
                    })
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return result
    }
}
