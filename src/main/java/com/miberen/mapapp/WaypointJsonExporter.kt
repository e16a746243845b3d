/*
 * Writes the chosen waypoints as JSON to outFile: the items' ids are collected into a long array
 * and passed to WaypointStore.exportJson, and the result's text replaces any existing file
 * content.
 */
package com.miberen.mapapp

import android.content.Context
import app.bulkdownload.WaypointStore
import geo2.NamedLocation
import app.kml.FileExporter
import java.io.File
import java.io.FileWriter

class WaypointJsonExporter(private val wpMan: WaypointStore) : FileExporter() {
    override fun export(ctx: Context, outFile: File, items: List<*>, title: String?): File {
        val json = wpMan.exportJson(*(items as List<NamedLocation>).map { it.id }.toLongArray())
        FileWriter(outFile).use {
            it.write(json.toString())
            it.flush()
        }
        return outFile
    }
}
