/*
 * Writes a single recorded track to a KML file in one of two layouts chosen by the constructor's
 * mode. export first checks that exactly one Track2 is given and that it has at least one point.
 * It then hands the point list to writeLine or writeGxTrack. Each writer opens the target file,
 * writes the whole XML document in one pass and closes it. writeLine emits an untimed LineString,
 * while writeGxTrack emits a timed gx:Track and gives the Placemark the id tour when mode is 4.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.IsoDates
import app.geo.KmlTagWriter
import app.geo.TrackUtils
import geo2.Track2
import geo2.TrackPoint
import java.io.File
import java.io.FileWriter

class KmlTrackExporter(mode: Int) : FileExporter() {

    companion object

    /**
     * Fixed at construction; export reads it to pick the layout and writeGxTrack reads it to
     * decide tour styling.
     */
    private val mode: Int

    init {
        this.mode = mode
    }


    override fun export(
        ctx: Context,
        outFile: File,
        items: List<*>,
        title: String?
    ): File {
        // Rejects a null or empty list before the file is opened, so the target file is left
        // untouched.
        if (items.isNullOrEmpty()) {
            throw IllegalArgumentException("Track must not be null!");
        }

        if (items.count() > 1) {
            throw IllegalArgumentException("Only one track is supported!");
        }

        // The cast throws if the single element is not a Track2.
        val track = items.get(0) as Track2

        // Falls back to "Track" when the info or its label is null; only the gx:Track layout
        // writes this name.
        val trackname = track.getInfo()?.label ?: "Track"

        val points = TrackUtils.getAllPoints(track)

        // Rejecting a null or empty point list here lets both writers assume at least one point.
        if (points == null || points.count() < 1) {
            throw java.lang.IllegalArgumentException("Track contains less than 1 trackpoint");
        }
        // modes 2 and 4 write a gx:Track (4 as a tour), every other mode a plain line
        if (mode != 1 && (mode == 2 || mode == 4)) {
            writeGxTrack(trackname, points, outFile)
        } else {
            writeLine(points, outFile)
        }
        return outFile
    }

    private fun writeLine(points: ArrayList<TrackPoint>, file: File) {
        // FileWriter truncates any existing content, and use closes the writer even when a write
        // throws.
        FileWriter(file).buffered().use { out ->
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            out.write("\n")
            out.write(KmlTagWriter.openTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            out.write(KmlTagWriter.openTag("Document"))
            // The document and placemark names come from the output file's name, not the track
            // label.
            out.write(KmlTagWriter.element("name", KmlTagWriter.escapeXml(file.name)))

            out.write(KmlWriter.lineStyle());
            out.write(KmlWriter.greenCircleStyle("sh_grn-circle"));
            out.write(KmlWriter.redCircleStyle("sh_red-circle"));

            out.write(KmlTagWriter.openTag("Placemark"))
            out.write(KmlTagWriter.element("name", KmlTagWriter.escapeXml(file.name)))
            out.write(KmlTagWriter.element("styleUrl", "#track"))
            out.write(KmlTagWriter.openTag("MultiGeometry"))
            out.write(KmlTagWriter.openTag("LineString"))
            out.write(KmlTagWriter.openTextTag("coordinates"))
            // Each point becomes one comma-joined longitude, latitude, altitude tuple followed by
            // a space, longitude first as KML coordinates require.
            for (p in points) {
                out.write(GeoMath.calc.formatCoord(p.longitude))
                out.write(",")
                out.write(GeoMath.calc.formatCoord(p.latitude))
                out.write(",")
                out.write(GeoMath.calc.formatDistance(p.altitude.toDouble()))
                out.write(" ")
            }
            out.write(KmlTagWriter.closeTag("coordinates"))
            out.write(KmlTagWriter.closeTag("LineString"))
            out.write(KmlTagWriter.closeTag("MultiGeometry"))
            out.write(KmlTagWriter.closeTag("Placemark"))
            out.write(KmlTagWriter.closeTag("Document"))
            out.write(KmlTagWriter.closeTag("kml"))
        }
    }

    private fun writeGxTrack(name: String, points: ArrayList<TrackPoint>, file: File) {
        // True only for mode 4; it is passed to lineStyle and gives the Placemark the id tour.
        val tour: Boolean = mode == 4
        FileWriter(file).buffered().use() { out ->
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.write("\n");
            out.write(
                KmlTagWriter.openTagWithNamespaces(
                    "kml",
                    KmlWriter.namespaceKeys,
                    KmlWriter.namespaceUris
                )
            );
            out.write(KmlTagWriter.openTag("Document"));
            out.write(KmlTagWriter.element("open", "1"));
            out.write(KmlTagWriter.element("visibility", "1"));

            // The literal exceeds Int.MAX_VALUE, so toInt keeps only its low 32 bits as a negative
            // Int.
            out.write(KmlWriter.lineStyle("track", 0xcc_00_00_ff.toInt(), 5.0F, tour));

            out.write(
                if (tour)
                    KmlTagWriter.openTagWithAttr("Placemark", "id", "tour")
                else
                    KmlTagWriter.openTag("Placemark")
            );
            out.write(KmlTagWriter.element("name", KmlTagWriter.escapeXml(name)));
            out.write(KmlTagWriter.element("styleUrl", "#track"));
            out.write(KmlTagWriter.openTextTag("gx:MultiTrack"));
            // Under clampToGround, viewers draw the track on the terrain and ignore the altitudes
            // written below.
            out.write(KmlTagWriter.element("altitudeMode", "clampToGround"));
            out.write(KmlTagWriter.element("gx:interpolate", "1"));
            out.write(KmlTagWriter.openTextTag("gx:Track"));
            // Writing one when and one gx:coord per point keeps both counts equal, since gx:Track
            // pairs them by position.
            for (p in points) {
                out.write(KmlTagWriter.element("when", IsoDates.formatIso(p.time)));
                out.write(
                    KmlTagWriter.element(
                        "gx:coord",
                        GeoMath.calc.formatCoord(p.longitude) + " " + GeoMath.calc.formatCoord(p.latitude) + " " + GeoMath.calc.formatDistance(
                            p.altitude.toDouble()
                        )
                    )
                );
            }
            out.write(KmlTagWriter.closeTag("gx:Track"));
            out.write(KmlTagWriter.closeTag("gx:MultiTrack"));
            out.write(KmlTagWriter.closeTag("Placemark"));
            out.write(KmlTagWriter.closeTag("Document"));
            out.write(KmlTagWriter.closeTag("kml"));
        }
    }
}
