/*
 * Extension helpers adapting platform types: guarded database close, Path drawing from FloatPoint,
 * Location to GeoPoint, and writing a string as a zip entry.
 */
package app.geo

import android.database.sqlite.SQLiteDatabase
import android.graphics.Path
import android.location.Location
import geo2.FloatPoint
import geo2.GeoPoint
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun SQLiteDatabase.closeDatabase() {
    if (this.isOpen) close()
}

fun Path.lineTo(point: FloatPoint) {
    this.lineTo(point.x, point.y)
}

fun Path.moveTo(point: FloatPoint) {
    this.moveTo(point.x, point.y)
}

fun Location.toGeoPoint(): GeoPoint {
    return GeoPoint(this.latitude, this.longitude)
}

@Throws(IOException::class)
fun ZipOutputStream.writeZipEntry(entryName: String, txt: String) {
    putNextEntry(ZipEntry(entryName))
    // Kotlin's toByteArray encodes as UTF-8, and the bytes are copied between putNextEntry and
    // closeEntry.
    ByteArrayInputStream(txt.toByteArray()).use { it.copyTo(this) }
    closeEntry()
}
