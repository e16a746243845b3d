/*
 * Exports one shape item as a standalone KML file holding a single styled placemark. export takes
 * the first list element and hands it to writeFile. writeFile writes the header with the XML
 * declaration, the opening kml and Document tags, the name and an optional description. It then
 * writes a fixed pushpin style map with its two styles, then the placemark geometry, and ends with
 * writeFooter. The header opens kml then Document, and the footer closes them in reverse order, so
 * the two must change together.
 */
package app.kml

import android.content.Context
import app.geo.GeoMath
import app.geo.KmlTagWriter
import geo2.ShapeItem
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Write one and only one placemark either as `Polygon` or `LineString`.
 *
 */
class KmlPlacemarkWriter : FileExporter() {

    /**
     * Write header.
     *
     */
    @Throws(IOException::class)
    private fun writeHeader(
        writer: BufferedWriter,
        item: ShapeItem
    ) {
        with(writer) {
            write("""<?xml version="1.0" encoding="UTF-8"?>""")
            write("\n")

            write(KmlTagWriter.startTagWithAttr("kml", "xmlns", "http://earth.google.com/kml/2.2"))
            write(KmlTagWriter.startTag("Document"))
            write(KmlTagWriter.element("name", item.label))
            val description = item.description
            // The description element is written only when the description is non-null; an empty
            // string still produces an element.
            if (null != description) write(KmlTagWriter.element("description", description))
        }
    }

    /**
     * Writes the complete KML document with the styles and the placemark of the given item.
     */
    private fun writeFile(
        destFile: File,
        item: ShapeItem
    ) {
        // FileWriter replaces any earlier content of destFile, and use closes the writer even when
        // a write fails. IOExceptions reach the caller.
        BufferedWriter(FileWriter(destFile)).use {
            writeHeader(it, item)

            // The placemark's styleUrl below refers to this StyleMap id, and its two pairs refer
            // to the two Style ids written next, so renaming an id means renaming its references
            // too.
            it.write(
                """<StyleMap id="m_ylw-pushpin">
	<Pair>
		<key>normal</key>
		<styleUrl>#s_ylw-pushpin</styleUrl>
	</Pair>
	<Pair>
		<key>highlight</key>
		<styleUrl>#s_ylw-pushpin_hl</styleUrl>
	</Pair>
</StyleMap>"""
            )
            it.write("\n")

            it.write(
                """<Style id="s_ylw-pushpin">
	<IconStyle>
		<scale>1.1</scale>
		<Icon>
			<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>
		</Icon>
		<hotSpot x="20" y="2" xunits="pixels" yunits="pixels"/>
	</IconStyle>
</Style>"""
            )
            it.write("\n")

            it.write(
                """<Style id="s_ylw-pushpin_hl">
	<IconStyle>
		<scale>1.3</scale>
		<Icon>
			<href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href>
		</Icon>
		<hotSpot x="20" y="2" xunits="pixels" yunits="pixels"/>
	</IconStyle>
</Style>"""
            )

            it.write("\n")

            it.write(KmlTagWriter.startTag("Placemark"))
            it.write(KmlTagWriter.element("name", item.label))
            it.write("<styleUrl>#m_ylw-pushpin</styleUrl>\n")

            // A pointCount equal to the AREA kind value gives a Polygon inside
            // outerBoundaryIs/LinearRing, and any other count gives a LineString. The same test
            // further down picks the matching closing tags, so both tests must stay in step.
            if (item.pointCount == ShapeItem.ShapeKind.AREA.value) {
                it.write(KmlTagWriter.startTag("Polygon"))
                it.write(
                    """<tessellate>1</tessellate>
			<outerBoundaryIs>
				<LinearRing>
					<coordinates>"""
                )
            } else {
                it.write(KmlTagWriter.startTag("LineString"))
                it.write(KmlTagWriter.element("tessellate", "1"))
                it.write(KmlTagWriter.startTag("coordinates"))
            }

            val sb = StringBuilder()
            // Each point becomes "longitude,latitude,altitude " with longitude first, as KML
            // requires. A space follows every point, including the last, and an empty polygon
            // leaves the coordinates empty.
            for (point in item.polygon) {
                sb.append(GeoMath.formatCoord(point.longitude)).append(",")
                sb.append(GeoMath.formatCoord(point.latitude)).append(",")
                sb.append(GeoMath.formatDistance(point.altitude.toDouble())).append(" ")
            }
            it.write(sb.toString())

            if (item.pointCount == ShapeItem.ShapeKind.AREA.value) {
                it.write(
                    """</coordinates>
				</LinearRing>
			</outerBoundaryIs>        """
                )
                it.write(KmlTagWriter.endTag("Polygon"))
            } else {
                it.write(KmlTagWriter.endTag("coordinates"))
                it.write(KmlTagWriter.endTag("LineString"))
            }

            it.write(KmlTagWriter.endTag("Placemark"))

            writeFooter(it)
        }
    }

    /**
     * Writes the footer of the KML file.
     *
     */
    @Throws(IOException::class)
    private fun writeFooter(writer: BufferedWriter) {
        with(writer) {
            write(KmlTagWriter.endTag("Document"))
            write(KmlTagWriter.endTag("kml"))
        }
    }

    /**
     * Exports the first of the given `items` to the file specified by `outFile`.
     */
    override fun export(ctx: Context, outFile: File, items: List<*>, optionsBundle: String?): File {
        // Only the first item is written. An empty list makes first() throw
        // NoSuchElementException, and a non-ShapeItem element fails the cast with
        // ClassCastException.
        val item = items.first() as ShapeItem

        writeFile(outFile, item)

        return outFile
    }

    /**
     * Exports the given shape item as is.
     *
     * @param ctx A context.
     * @param outFile File where to write the data into.
     * @param item A shape item.
     *
     * @return The file where content was exported into.
     */
    fun writeSingle(ctx: Context, outFile: File, item: ShapeItem): File {
        return export(ctx, outFile, listOf(item))
    }
}
