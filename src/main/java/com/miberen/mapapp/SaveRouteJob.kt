package com.miberen.mapapp

import android.content.ContentValues

import geo2.RouteInfo

class SaveRouteJob(
    private val fragment: RouteDetailFragment,
    private val routeId: Long,
    private val values: Array<String>,
) {

    /**
     * Save the given values as route name and route description to the database.
     */
    suspend fun run(): RouteInfo? {
        val vals = ContentValues()
        // values must hold at least two entries, name then description.
        vals.put("name", values[0])
        vals.put("desc", values[1])
        fragment.routeMan.let {
            it.updateRow(routeId, vals)

            // Returns the stored route after the update so the UI shows what was saved.
            return it.getRoute(routeId)
        }
    }
}
