/*
 * Builds a plain list screen from the route database: the title comes from the route's label, and
 * each row numbers one stored point, formatted in the user's preferred coordinate format.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.bulkdownload.RouteDatabase

/** Lists the points of the stored route "route_id" (its user-set points, in order, as coordinates). */
class P2PRoutePointListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val routeId = intent.getLongExtra("route_id", -1L)
        val db = RouteDatabase.getOrCompute(this)
        db.getRoute(routeId)?.let { title = it.label }
        val formatter = CoordFormatFactory.fromPreferences(this)
        // A missing route yields an empty list; rows start at 1, e.g. "1. " before the first
        // point.
        val rows = db.getRoutePoints(routeId).orEmpty().mapIndexed { i, p -> "${i + 1}. " + formatter.formatObject(p, " ") }
        setContentView(ListView(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows) })
    }
}
