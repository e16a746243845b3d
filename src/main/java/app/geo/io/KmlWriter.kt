/*
 * Exports a collection as a KML file. write builds a DOM tree with a kml root and one Document
 * element, adds one Placemark for each polyline, polygon or point, and serializes the tree to the
 * output file. Each append helper fills its Placemark with a name taken from the object's title
 * and a geometry element whose coordinates text comes from formatCoordinates.
 */
package app.geo.io

import android.content.Context
import app.drawing.objects.GeoDataCollection
import app.drawing.objects.PointObject
import app.drawing.objects.PolygonObject
import app.drawing.objects.PolylineObject
import app.geo.GeoMath
import geo2.GeoPoint2
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

class KmlWriter : FeatureExporter {

    /**
     * Format a list of coordinates to pass to the KML element &lt;coordinates&gt;.
     *
     * @param list of [GeoPoint2] values to be formatted in the string defined by the KML specs.
     * @return the formatted output string.
     */
    private fun formatCoordinates(list: List<GeoPoint2>): String {
        // Each point becomes longitude, latitude and altitude joined by commas and followed by a
        // space, so two points give "lon1,lat1,alt1 lon2,lat2,alt2 " with a trailing space, and an
        // empty list gives "".
        val sb = StringBuilder()
        for (p in list) {
            sb.append(GeoMath.calc.formatCoord(p.longitude)).append(",")
            sb.append(GeoMath.calc.formatCoord(p.latitude)).append(",")
            sb.append(GeoMath.calc.formatDistance(p.altitude.toDouble())).append(" ")
        }
        return sb.toString()
    }

    private fun appendPoint(doc: Document, parent: Element, point: PointObject) {
        val placemark = doc.createElement("Placemark")
        // The Placemark is attached before it is filled; DOM nodes are live, so children added
        // later still appear in the output.
        parent.appendChild(placemark)

        val pointName = doc.createElement("name")
        pointName.appendChild(doc.createTextNode(point.title))
        placemark.appendChild(pointName)

        val pPoint = doc.createElement("Point")
        val coords = doc.createElement("coordinates")
        // The single center is wrapped in a one-element list so it goes through the same formatter
        // as lines and polygons.
        coords.appendChild(doc.createTextNode(formatCoordinates(listOf(point.center))))
        pPoint.appendChild(coords)

        placemark.appendChild(pPoint)
    }

    private fun appendLineString(doc: Document, parent: Element, polyline: PolylineObject) {
        val placemark = doc.createElement("Placemark")
        parent.appendChild(placemark)

        val vectorName = doc.createElement("name")
        vectorName.appendChild(doc.createTextNode(polyline.title))
        placemark.appendChild(vectorName)

        val pLineString = doc.createElement("LineString")
        val coords = doc.createElement("coordinates")
        coords.appendChild(doc.createTextNode(formatCoordinates(polyline.getPoints())))
        pLineString.appendChild(coords)

        placemark.appendChild(pLineString)
    }

    private fun appendPolygon(doc: Document, parent: Element, polygon: PolygonObject) {
        val placemark = doc.createElement("Placemark")
        parent.appendChild(placemark)

        val polyName = doc.createElement("name")
        polyName.appendChild(doc.createTextNode(polygon.title))
        placemark.appendChild(polyName)

        val pPolygon = doc.createElement("Polygon")
        val tessellate = doc.createElement("tessellate")
        // Setting tessellate to 1 asks KML viewers to drape the polygon's edges over the terrain.
        tessellate.appendChild(doc.createTextNode("1"))
        pPolygon.appendChild(tessellate)

        // Only the points from getPoints go into one outer ring; no innerBoundaryIs element is
        // written.
        val outerBoundaryIs = doc.createElement("outerBoundaryIs")
        pPolygon.appendChild(outerBoundaryIs)
        val linearRing = doc.createElement("LinearRing")
        outerBoundaryIs.appendChild(linearRing)
        val coords = doc.createElement("coordinates")
        coords.appendChild(doc.createTextNode(formatCoordinates(polygon.getPoints())))
        linearRing.appendChild(coords)

        placemark.appendChild(pPolygon)
    }

    override fun write(
        ctx: Context,
        outFile: File,
        item: GeoDataCollection
    ): File {
        val kmlDoc = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder()
            .newDocument()
        val topElmKml = kmlDoc.createElement("kml")
        kmlDoc.appendChild(topElmKml)

        val topElmDocument = kmlDoc.createElement("Document")
        topElmKml.appendChild(topElmDocument)

        for (geoThing in item.getAllObjects()) {
            // when takes the first matching branch, so each object is written at most once, and
            // objects that match none of the three types are skipped.
            when (geoThing) {
                is PolylineObject -> appendLineString(kmlDoc, topElmDocument, geoThing)
                is PolygonObject -> appendPolygon(kmlDoc, topElmDocument, geoThing)
                is PointObject -> appendPoint(kmlDoc, topElmDocument, geoThing)
            }
        }

        val domSource = DOMSource(kmlDoc)
        val streamResult = StreamResult(outFile)
        // A transformer with no stylesheet copies the DOM unchanged, and StreamResult opens the
        // output file itself.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf8")
        transformer.transform(domSource, streamResult)

        return outFile
    }
}
