/*
 * Writes tracks as a KML document using the gx:Track extension. After the XML declaration it opens
 * kml and Document, writes shared styles and a Schema declaring two float arrays, accuracy and
 * speed. It then emits one Placemark per track, holding a gx:MultiTrack with a single gx:Track.
 * Inside each track the point list is walked four times in the same order (timestamps,
 * coordinates, accuracy values, speed values), so the nth entry of each list describes the same
 * point.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.IsoDates
import app.geo.KmlTagWriter
import app.geo.TrackUtils
import geo2.Track2
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class KmlTrackWriter2 : FileExporter() {

    /**
     * Locale.US symbols keep the decimal separator a dot on any device locale. "#.##" prints at
     * most two decimals and drops trailing zeros, so 3.456 becomes 3.46 and 2.0 becomes 2.
     */
    private val speedFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    private val accuracyFormat = DecimalFormat("#.#", DecimalFormatSymbols(Locale.US))

    override fun export(ctx: Context, outFile: File, tracks: List<*>, name: String?): File {
        BufferedWriter(FileWriter(outFile)).use { writer ->
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            writer.write("\n")
            with(KmlTagWriter.instance) {
                // With both receivers in scope, KmlWriter members take precedence over
                // KmlTagWriter members of the same name.
                with(KmlWriter.instance) {

                    writer.write(openTagAttrs("kml", namespaceKeys, namespaceUris))
                    writer.write(openTag("Document"))
                    writer.write(element("open", "1"))
                    writer.write(element("visibility", "1"))
                    writer.write(lineStyle())
                    writer.write(greenCircleStyle("sh_grn-circle"))
                    writer.write(redCircleStyle("sh_red-circle"))

                    // The field names declared here, accuracy and speed, must match the name
                    // attributes of the SimpleArrayData blocks written per track below.
                    writer.write(openTagAttr("Schema", "id", "schema"))
                    writer.write(simpleArrayField("accuracy", "float", "Accuracy"))
                    writer.write(simpleArrayField("speed", "float", "Speed"))
                    writer.write(closeTag("Schema"))

                    (tracks as List<Track2>).forEach { track ->

                        val ti = track.getInfo()

                        writer.write(openTag("Placemark"))
                        // A track without info still gets a Placemark, only without name,
                        // description and track extended data.
                        if (ti != null) {
                            if (ti.label.isNotBlank())
                                writer.write(element("name", escape(ti.label)))
                            if (ti.getDescription().isNotBlank())
                                writer.write(element("description", escape(ti.getDescription())))
                            writeTrackExtendedData(ctx, writer, ti)
                        }
                        writer.write(element("styleUrl", "#track"))
                        writer.write(openInline("gx:MultiTrack"))

                        writer.write(element("altitudeMode", "clampToGround"))
                        writer.write(element("gx:interpolate", "1"))
                        writer.write(openInline("gx:Track"))
                        writer.write(element("altitudeMode", "clampToGround"))

                        // When this is null the gx:Track stays empty and no per-point ExtendedData
                        // is written.
                        val allPoints = TrackUtils.getAllPoints(track)
                        if (allPoints != null) {
                            // All when elements come before all gx:coord elements. gx:Track pairs
                            // the two lists by position, so both loops must visit the same points
                            // in the same order.
                            allPoints.forEach { tp ->
                                writer.write(element("when", IsoDates.formatIso(tp.time)))
                            }
                            allPoints.forEach { tp ->
                                with(GeoMath.calc) {
                                    writer.write(element(
                                        "gx:coord",
                                        StringBuilder(formatCoord(tp.longitude)).apply {
                                            append(" ")
                                            append(formatCoord(tp.latitude))
                                            append(" ")
                                            append(formatDistance(tp.altitude.toDouble()))
                                        }.toString()
                                    ))
                                }
                            }
                            writer.write(openInline("ExtendedData"))
                            writer.write(openTagAttr("SchemaData", "schemaUrl", "#schema"))
                            writer.write(openTagAttr("gx:SimpleArrayData", "name", "accuracy"))
                            // One value per point, in the same order as the when and coord lists
                            // above.
                            allPoints.forEach { tp ->
                                writer.write(element("gx:value", accuracyFormat.format(tp.accuracy)))
                            }
                            writer.write(closeTag("gx:SimpleArrayData"))

                            writer.write(openTagAttr("gx:SimpleArrayData", "name", "speed"))
                            allPoints.forEach { tp ->
                                writer.write(element("gx:value", speedFormat.format(tp.speed)))
                            }
                            writer.write(closeTag("gx:SimpleArrayData"))

                            writer.write(closeTag("SchemaData"))
                            writer.write(closeTag("ExtendedData"))
                        }
                        writer.write(closeTag("gx:Track"))
                        writer.write(closeTag("gx:MultiTrack"))
                        writer.write(closeTag("Placemark"))

                    }
                    writer.write(closeTag("Document"))
                    writer.write(closeTag("kml"))
                }
            }
        }
        return outFile
    }
}
