/*
 * Reads GPX through SAX and passes its content to an ActivityCollector: tracks with segments and
 * points, routes with their points, waypoints as NamedLocation objects, and the metadata name as
 * the document name. GpxParser only supplies the handler. GpxHandler keeps per-element flags and
 * scratch fields that startElement resets, characters fills and endElement turns into collector
 * calls. Values such as name, ele and time go into shared fields and are used by whichever
 * enclosing element ends next. For a track, the collector therefore sees startSegment, then
 * addPoint for each trkpt, and addTrack only at the closing trk. Timestamps are parsed only when
 * requireTime is set.
 */
package app.kml

import app.geo.IsoDates
import app.geo.Logger
import geo2.GeoPoint
import geo2.NamedLocation
import java.text.ParseException
import java.util.Date
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class GpxParser @JvmOverloads constructor(
        private val requireTime: Boolean = false) : SaxKmlReader() {
    override fun createHandler(collector: ActivityCollector, settings: ImportSettings?): GpxHandler {
        return GpxHandler(collector, settings, requireTime)
    }
    class GpxHandler
    constructor(private val dataCollector: ActivityCollector,
                                        private val listener: ImportSettings?,
                                        private val requireTime: Boolean) : DefaultHandler() {
        private var inName = false
        private var inDesc = false
        private var inType = false
        private var inEle = false
        private var inTime = false
        private var inSpeed = false
        private var inTrk = false
        private var inTrkpt = false
        private var inTrkseg = false
        private var inWpt = false
        private var wptIndex = 0
        private var trkIndex = 0
        private var inRte = false
        private var inRtept = false
        // Collects text only while a name, desc, type, ele, time or speed flag is set; each of
        // those elements clears it when it starts.
        private val text = StringBuilder()
        private var name: String? = null
        private var desc: String? = null
        private var type: String? = null
        private var hasEle = false
        private var ele = 0f
        private var lat = 0.0
        private var lon = 0.0
        private var time: Date? = null
        private var hasSpeed = false
        private var speed = 0f
        private var timesValid = true // cleared when a point lacks a valid timestamp
        // Cleared when an ele fails to parse or a trkpt has none; its value when a trk ends is
        // passed to addTrack.
        private var elevationsValid = true
        private var speedsValid = true
        private var point: GeoPoint? = null

        // Sets lat and lon only when both attributes exist, otherwise the previous values remain;
        // a malformed number throws NumberFormatException out of the handler.
        private fun parseCoordinates(attributes: Attributes) {
            val latitude = attributes.getValue("lat")
            val longitude = attributes.getValue("lon")
            if (latitude != null && longitude != null) {
                lat = latitude.toDouble()
                lon = longitude.toDouble()
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inName || inDesc || inEle || inTime || inSpeed || inType) {
                text.append(ch, start, length)
            }
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)
            // metadata and trkseg are matched ignoring case, while all other element names must
            // match exactly.
            if (localName.equals("metadata", true)) {
                if (name != null) {
                    dataCollector.setDocumentName(name!!)
                }
            } else if (localName == "name") {
                name = text.toString().trim()
                inName = false
            } else if (localName == "desc") {
                desc = text.toString().trim()
                inDesc = false
            } else if (localName == "type") {
                type = text.toString().trim()
                inType = false
            } else if (localName == "ele") {
                try {
                    ele = text.toString().trim().toFloat()
                    hasEle = true
                } catch (e: NumberFormatException) {
                    Logger.logException(e)
                    elevationsValid = false
                }
                inEle = false
            } else if ("time" == localName && requireTime) {
                try {
                    time = IsoDates.parseIso(text.toString())
                } catch (e: ParseException) {
                    Logger.logException(e)
                    timesValid = false
                }
                inTime = false
            } else if ("speed" == localName) {
                try {
                    speed = text.toString().trim().toFloat()
                    hasSpeed = true
                } catch (e: NumberFormatException) {
                    Logger.logException(e)
                    speedsValid = false
                }
                inSpeed = false
            } else if (localName == "trk") {
                // An unnamed track is named by its position, so a second trk without a name
                // becomes "2".
                dataCollector.addTrack(name
                        ?: Integer.toString(trkIndex), desc, type,
                        timesValid, elevationsValid, speedsValid, false)
                inTrk = false
            } else if (localName.equals("trkseg", true)) {
                inTrkseg = false
            } else if ("trkpt" == localName) {
                if (point != null) {
                    dataCollector.addPoint(point!!.latitude, point!!.longitude, hasEle, ele,
                            time, hasSpeed, speed, false, 0.0)
                    // A point that has no time (when times are required), no elevation or no speed
                    // clears the matching validity flag; time and hasEle are then cleared for the
                    // next point.
                    if (requireTime && time == null) timesValid = false
                    time = null
                    if (!hasEle) elevationsValid = false
                    if (!hasSpeed) speedsValid = false
                    hasEle = false
                }
                inTrkpt = false
            } else if ("rte" == localName) {
                // Routes report no times, elevations or speeds to the collector, so every validity
                // flag is passed as false.
                dataCollector.addTrack(name, desc, type,
                        false, false, false, false)
                inRte = false
            } else if ("rtept" == localName) {
                if (point != null) {
                    // Route points are passed without time or speed even if their child elements
                    // held them.
                    dataCollector.addPoint(point!!.latitude, point!!.longitude, hasEle, ele,
                            null, false, 0f, false, 0.0)
                }
                inRtept = false
            } else if ("wpt" == localName) {
                // The elvis binds looser than +, so an unnamed third waypoint is labelled "3"; a
                // missing time becomes -1.
                val location = NamedLocation(name ?: "" + wptIndex, lat, lon, time?.time ?: -1L)
                if (desc != null) location.label2 = desc!!
                if (hasEle) location.altitude = ele
                dataCollector.addWaypoint(location)
                inWpt = false
            }
        }

        @Throws(SAXException::class)
        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            super.startElement(uri, localName, qName, attributes)
            when (localName) {
                "trk" -> {
                    // trkIndex counts from 1, and name and desc are cleared so a track does not
                    // take the previous one's values.
                    trkIndex++
                    name = null
                    desc = null
                    inTrk = true
                }
                "name" -> {
                    text.clear()
                    inName = true
                }
                "type" -> {
                    text.clear()
                    inType = true
                }
                "trkseg" -> {
                    dataCollector.startSegment()
                    inTrkseg = true
                }
                "trkpt" -> {
                    parseCoordinates(attributes)
                    // The point holds its coordinates from here on; child elements supply ele,
                    // time and speed before endElement adds it.
                    point = GeoPoint(lat, lon)
                    inTrkpt = true
                }
                "rtept" -> {
                    parseCoordinates(attributes)
                    point = GeoPoint(lat, lon)
                    inRtept = true
                }
                "rte" -> inRte = true
                "wpt" -> {
                    wptIndex++
                    name = null
                    desc = null
                    parseCoordinates(attributes)
                    inWpt = true
                    // Resetting these here keeps a waypoint from showing an elevation left over
                    // from an earlier element.
                    hasSpeed = false
                    hasEle = false
                }
                "desc" -> {
                    text.clear()
                    inDesc = true
                }
                "ele" -> {
                    text.clear()
                    inEle = true
                }
                "time" -> {
                    text.clear()
                    inTime = true
                }
                "speed" -> {
                    text.clear()
                    inSpeed = true
                }
            }
        }
    }
}
