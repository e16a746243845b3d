package com.miberen.mapapp

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import app.bulkdownload.RouteDatabase
import app.geo.Measurement
import app.geo.UnitFormatter

/** Lists the turn instructions of the stored route "route_id": number, text, distance and turn. */
class RouteInstructionsListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val routeId = intent.getLongExtra("route_id", -1L)
        val db = RouteDatabase.getOrCompute(this)
        db.getRoute(routeId)?.let { title = it.label }
        val m = Measurement()
        val rows = db.getInstructions(routeId).orEmpty().mapIndexed { i, ins ->
            val turn = ins.turn.getLocalizedName(this)
            "${i + 1}. ${ins.text ?: ""} (${UnitFormatter.formatDistanceDefault(ins.length, m).formatWithValue(this)})" + (turn?.let { " - $it" } ?: "")
        }
        setContentView(ListView(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, rows) })
    }
}
