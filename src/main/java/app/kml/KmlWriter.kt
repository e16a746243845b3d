/*
 * Stateless helpers that build KML fragments through KmlTagWriter, so all values share its
 * escaping. The style builders return strings for the caller to place, while the ExtendedData
 * writers write straight to a Writer. The coordinate parsers go the other way, from KML text to
 * GeoPoint, and writeKmz zips a finished KML file.
 */
package app.kml

import android.content.Context
import app.geo.KmlTagWriter
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.RouteInfo
import geo2.TrackInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Writer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** KML building blocks shared by the KML/KMZ writers and readers: namespaces, styles, extended data, coordinate parsing and KMZ packing. */
object KmlWriter {

    /**
     * Lets Java callers reach the object as KmlWriter.getInstance().
     */
    @JvmStatic
    val instance: KmlWriter
        get() = this

    /** Namespace attributes of the kml root element, paired by index with [namespaceUris]. */
    val namespaceKeys = arrayOf("xmlns", "xmlns:gx", "xmlns:kml", "xmlns:atom")
    /**
     * The default namespace and the kml prefix are bound to the same URI, so elements written with
     * or without the kml: prefix belong to one namespace.
     */
    val namespaceUris = arrayOf(
        "http://www.opengis.net/kml/2.2",
        "http://www.google.com/kml/ext/2.2",
        "http://www.opengis.net/kml/2.2",
        "http://www.w3.org/2005/Atom"
    )

    /** The style "track": a red line 5 wide. */
    fun lineStyle(): String = lineStyle("track", 0xff0000ff.toInt(), 5f, false)

    /**
     * A line style with the given id, colour (KML order aabbggrr) and width; a tour style also
     * carries the moving track icon.
     */
    fun lineStyle(id: String, color: Int, width: Float, tour: Boolean): String {
        // The element order is fixed: an optional IconStyle, then LineStyle, then the closing
        // Style tag.
        val sb = StringBuilder(KmlTagWriter.openTagAttr("Style", "id", id))
        // Only tour styles get an IconStyle, which holds the directional track icon reference.
        if (tour) {
            sb.append(KmlTagWriter.openTag("IconStyle"))
            sb.append(KmlTagWriter.openTag("Icon"))
            sb.append(KmlTagWriter.element("href", "http://earth.google.com/images/kml-icons/track-directional/track-0.png"))
            sb.append(KmlTagWriter.closeTag("Icon"))
            sb.append(KmlTagWriter.closeTag("IconStyle"))
        }
        sb.append(KmlTagWriter.openTag("LineStyle"))
        // %08x prints the int's two's-complement bits, so a negative colour still gives eight hex
        // digits; 0xff0000ff.toInt() is negative and prints as ff0000ff.
        sb.append(KmlTagWriter.element("color", String.format("%08x", color)))
        // Float.toString always gives a decimal point, so the default width 5f is written as 5.0.
        sb.append(KmlTagWriter.element("width", width.toString()))
        sb.append(KmlTagWriter.closeTag("LineStyle"))
        sb.append(KmlTagWriter.closeTag("Style"))
        return sb.toString()
    }

    /**
     * Both circle styles share the circle icon and differ only in their fixed colour string, which
     * uses the same aabbggrr order as lineStyle.
     */
    fun greenCircleStyle(id: String): String = circleStyle(id, "ff00ff00")

    fun redCircleStyle(id: String): String = circleStyle(id, "ff0000ff")

    private fun circleStyle(id: String, color: String): String =
        KmlTagWriter.openTagAttr("Style", "id", id) +
            KmlTagWriter.openTag("IconStyle") +
            KmlTagWriter.element("color", color) +
            KmlTagWriter.openTag("Icon") +
            KmlTagWriter.element("href", "http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png") +
            KmlTagWriter.closeTag("Icon") +
            KmlTagWriter.closeTag("IconStyle") +
            KmlTagWriter.closeTag("Style")

    /** A gx:SimpleArrayField declaration of a per-point value array. */
    fun simpleArrayField(name: String, type: String, displayName: String): String =
        KmlTagWriter.openTagAttrs("gx:SimpleArrayField", arrayOf("name", "type"), arrayOf(name, type)) +
            KmlTagWriter.textElement("displayName", displayName) +
            KmlTagWriter.closeTag("gx:SimpleArrayField")

    /** ExtendedData of a route: profile, distance (m) and time (s). */
    fun writeRouteExtendedData(ctx: Context, writer: Writer, info: RouteInfo) {
        writeData(writer, listOf(
            "profile" to info.profile,
            "distance" to info.totalDistance.toString(),
            "time" to info.timeSeconds.toString()
        ))
    }

    /** ExtendedData of a track: distance (m) and duration (ms). */
    fun writeTrackExtendedData(ctx: Context, writer: Writer, info: TrackInfo) {
        writeData(writer, listOf(
            "distance" to info.getDistance().toString(),
            "duration" to info.getDuration().toString()
        ))
    }

    /** ExtendedData of a waypoint: altitude (m) when it has one. */
    fun writeWayPointExtendedData(ctx: Context, writer: Writer, wp: NamedLocation) {
        writeData(writer, listOf("altitude" to if (wp.isAltitudeSet) wp.altitude.toString() else null))
    }

    /**
     * Pairs with a null value are dropped first. If none remain, nothing is written, so a waypoint
     * without altitude gets no ExtendedData element at all.
     */
    private fun writeData(writer: Writer, values: List<Pair<String, String?>>) {
        val present = values.filter { it.second != null }
        if (present.isEmpty()) return
        writer.write(KmlTagWriter.openTag("ExtendedData"))
        for ((name, value) in present) {
            // Each name goes into the attribute and each value into a value child, and
            // KmlTagWriter escapes both.
            writer.write(KmlTagWriter.openTagAttr("Data", "name", name))
            writer.write(KmlTagWriter.textElement("value", value))
            writer.write(KmlTagWriter.closeTag("Data"))
        }
        writer.write(KmlTagWriter.closeTag("ExtendedData"))
    }

    /**
     * Parses a gx:coord tuple "lon lat [alt]"; the point holds the values in file order
     * (latitude = first value), which the readers swap back. Null if it is not a tuple of numbers.
     */
    fun parseCoords(text: String): GeoPoint? = parse(text.trim().split(Regex("\\s+")))

    /** Parses a coordinates tuple "lon,lat[,alt]", in the same order as [parseCoords]. */
    fun parseTrackCoords(text: String): GeoPoint? = parse(text.trim().split(","))

    /**
     * Returns null unless the first two parts parse as numbers. A third part becomes the altitude
     * only if it parses as a float, and further parts are ignored. For example, "8.5,47.3,410"
     * gives GeoPoint(8.5, 47.3) with altitude 410.
     */
    private fun parse(parts: List<String>): GeoPoint? {
        if (parts.size < 2) return null
        // Each part is trimmed again because the comma form may carry blanks, as in "8.5, 47.3".
        val first = parts[0].trim().toDoubleOrNull() ?: return null
        val second = parts[1].trim().toDoubleOrNull() ?: return null
        val gp = GeoPoint(first, second)
        if (parts.size > 2) parts[2].trim().toFloatOrNull()?.let { gp.altitude = it }
        return gp
    }

    /** Packs [kmlFile] as doc.kml into the KMZ archive [kmzFile]. */
    fun writeKmz(kmlFile: File, kmzFile: File) {
        // The archive holds one entry named doc.kml. Closing the stream through use finishes the
        // archive after the entry is closed.
        ZipOutputStream(FileOutputStream(kmzFile)).use { zip ->
            zip.putNextEntry(ZipEntry("doc.kml"))
            FileInputStream(kmlFile).use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}
