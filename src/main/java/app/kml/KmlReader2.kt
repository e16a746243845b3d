/*
 * Streams a KML document through a SAX handler and feeds named locations, track points and tracks
 * into an ActivityCollector, reporting each finished waypoint or track to the optional
 * ImportSettings listener. KmlReader2 only supplies the handler. KmlHandler keeps a set of "inside
 * element" flags and two text buffers: startElement sets the flags, characters fills the buffers,
 * and endElement consumes the buffered text. Coordinates are gathered per Placemark or per
 * gx:Track and become collector calls when the enclosing element closes. ExtendedData SimpleData
 * pairs and image paths found in descriptions decorate the waypoints, and at the closing kml
 * element a fallback track is added if none was closed.
 */
package app.kml

import app.geo.IsoDates
import app.geo.Logger
import geo2.GeoPoint
import geo2.NamedLocation
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

class KmlReader2 : SaxKmlReader() {
    /**
     * Each call builds a new KmlHandler, so parse state is never carried from one handler to
     * another.
     */
    override fun createHandler(collector: ActivityCollector, listener: ImportSettings?): KmlHandler {
        return KmlHandler(collector, listener)
    }

    class KmlHandler(collector: ActivityCollector, listener: ImportSettings?) : DefaultHandler() {
        private val collector: ActivityCollector
        private val listener: ImportSettings?
        private var dataName: String? = null
        /**
         * Set by the start of name, description, when, SimpleData and gx:value, and reset by every
         * closing tag. Text that follows the close of a nested child is therefore not captured.
         */
        private var capturing = false
        /**
         * Holds the src of an img tag from the latest description inside a Placemark. It is reset
         * at the end of each description and attached to the waypoint when the Placemark closes.
         */
        private var imagePath: String? = null

        private var inFolder = false
        private var inPlacemark = false
        private var inMultiGeometry = false
        private var inPoint = false
        private var inLineString = false
        private var inLinearRing = false
        private var inCoordinates = false
        private var inMultiTrack = false
        private var inTrack = false
        private var inCoord = false
        private var inAccuracy = false
        private var inSpeed = false
        /**
         * Kept apart from textBuffer because text for coordinates and gx:coord is collected by its
         * own flags, independent of capturing.
         */
        private val coordsText = StringBuilder()
        private val textBuffer = StringBuilder()
        private var documentName: String? = null
        private var folderName: String? = null
        private var placemarkName: String? = null
        private var placemarkDesc: String? = null
        /**
         * Lines up by index with trackPoints inside a gx:Track. The times are used only when the
         * two lists have equal size.
         */
        private val whenTimes = ArrayList<String>()
        private val accuracies = ArrayList<Double?>()
        private val speeds = ArrayList<Double?>()
        /**
         * Filled from coordinates inside a Point. Only the last entry becomes a NamedLocation when
         * the Placemark closes.
         */
        private val waypoints = ArrayList<GeoPoint>()
        private val trackPoints = ArrayList<GeoPoint>()
        /**
         * Counts the tracks handed to the collector; the end of kml reads it to decide whether a
         * fallback track is needed.
         */
        private var trackCount = 0
        private val extendedData = HashMap<String, String>()
        /**
         * Scans the keys case-insensitively: a key containing "name" supplies the name and a key
         * containing "desc" supplies the description. When several keys match, the last one in
         * HashMap iteration order wins. For example, {"Name":"A","Description":"B"} calls
         * setName("A") and setDesc("B"). A null or empty map yields an empty NameDesc.
         */
        private fun parseExtendedData(map: HashMap<String, String>?): NameDesc {
            val nameDesc = NameDesc()
            var name: String? = null
            var desc: String? = null
            if (map != null && map.size > 0) {
                val keys: Iterable<String> = map.keys
                val keyIt: Iterator<String> = keys.iterator()
                var descCount = 0
                while (keyIt.hasNext()) {
                    val key: String = keyIt.next()
                    if (key.lowercase().contains("name")) {
                        name = map[key]
                        nameDesc.setName(name)
                    }
                    if (key.lowercase().contains("desc")) {
                        desc = map[key]
                        nameDesc.setDesc(desc)
                        descCount++
                    }
                }
                if (nameDesc.getDesc() == null && descCount > 1) {
                    // several description keys: take the value of the first one
                    desc = null
                    // "First" means first in HashMap iteration order, which need not match the
                    // order in the document.
                    for (key in keys) {
                        if (key.lowercase().contains("desc")) {
                            desc = map[key]
                            break
                        }
                    }
                    if (nameDesc.getName() != null) {
                        nameDesc.setName(nameDesc.getName())
                        nameDesc.setDesc(desc)
                    }
                }
            }
            return nameDesc
        }

        override fun characters(
            ch: CharArray,
            start: Int,
            length: Int,
        ) {
            // SAX may deliver one element's text in several chunks, so the text is appended rather
            // than assigned.
            if (inCoordinates || inCoord) {
                coordsText.append(ch, start, length)
            }
            if (capturing) {
                textBuffer.append(ch, start, length)
            }
        }

        override fun endElement(
            uri: String,
            localName: String,
            qName: String,
        ) {
            // Each branch lowercases both sides, so tag matching ignores case; for example,
            // "placemark" matches "Placemark".
            if (qName.lowercase() == "Placemark".lowercase()) {
                inPlacemark = false

                // Add waypoint if exists
                if (waypoints.isNotEmpty()) {
                    val nameDesc: NameDesc = parseExtendedData(extendedData)
                    // The waypoint takes its coordinates from the last Point coordinate and its
                    // label from the Placemark name, or an empty string. If there is no name but
                    // ExtendedData gave a description, that description becomes the label.
                    // Altitude is copied only when the point has one set.
                    waypoints.last().let { gp ->
                        val wpt = NamedLocation(placemarkName ?: "", gp.longitude, gp.latitude, -1L)
                        val desc: String? = nameDesc.getDesc()
                        if (placemarkName == null && desc != null) {
                            wpt.label = desc
                        }
                        // The secondary label prefers the plain-text Placemark description and
                        // otherwise uses the value returned by NameDesc.getName.
                        wpt.label2 = placemarkDesc ?: nameDesc.getName()
                        imagePath?.let { wpt.putExtra("img_path", it) }
                        if (gp.isAltitudeSet) {
                            wpt.altitude = gp.altitude
                        }
                        collector.addWaypoint(wpt)
                        listener?.onItemParsed(ImportSettings.ItemType.Waypoint)
                    }
                }

                // Add track if in Placemark
                if (trackPoints.isNotEmpty()) {
                    // Points from LineString or LinearRing coordinates in this Placemark form one
                    // track without times, speeds or accuracies. Points from a gx:Track do not
                    // reach this loop, because trackPoints is cleared when the gx:Track closes.
                    for (coords in trackPoints) {
                        collector.addTrackPoint(
                            coords.longitude, coords.latitude, true, coords.altitude,
                            null, false, 0.0, false, 0.0
                        )
                    }
                    trackCount++
                    collector.addTrack(placemarkName, "",
                        null, false, true, false, false)
                    listener?.onItemParsed(ImportSettings.ItemType.Track)
                }
            } else if (qName.lowercase() == "MultiGeometry".lowercase()) {
                inMultiGeometry = false
            } else if (qName.lowercase() == "Point".lowercase()) {
                inPoint = false
            } else if (qName.lowercase() == "LinearRing".lowercase()) {
                inLinearRing = false
            } else if (qName.lowercase() == "LineString".lowercase()) {
                inLineString = false
            } else if (qName.lowercase() == "coordinates") {
                inCoordinates = false
                // Inside a Placemark the text is split on spaces, newlines and tabs. Each tuple
                // goes through KmlWriter.parseTrackCoords, and tuples it returns null for are
                // dropped; for example, "1,2,3 4,5,6" gives two points. Points inside a Point go
                // to waypoints and all others go to trackPoints.
                if (inPlacemark) {
                    val gps: ArrayList<GeoPoint> = if (inPoint) waypoints else trackPoints
                    val coordArr: Array<String> = coordsText.toString().trim().split(" ", "\n", "\t").toTypedArray()
                    for (coords in coordArr) {
                        if (!coords.isBlank()) {
                            KmlWriter.parseTrackCoords(coords)?.let { gp ->
                                gps.add(gp)
                            }
                        }
                    }
                } else {
                    // Outside a Placemark the points go straight to the collector without a track
                    // of their own. The text is split on single spaces only, and an exception is
                    // logged and stops the remaining tuples.
                    try {
                        val coordArr: Array<String> = coordsText.toString().trim().split(" ").toTypedArray()
                        for (coords in coordArr) {
                            KmlWriter.parseTrackCoords(coords)?.let { gp ->
                                collector.addTrackPoint(
                                    gp.longitude, gp.latitude, true, gp.altitude,
                                    null, false, 0.0, false, 0.0
                                )
                            }
                        }
                    } catch (ex: Exception) {
                        Logger.logException(ex)
                    }
                }
            } else if (qName.lowercase() == "name") {
                // A name outside any Placemark becomes the collection name. Inside a Folder, only
                // the folder's first name overrides it.
                if (!inPlacemark) {
                    documentName = textBuffer.toString()
                    collector.setCollectionName(documentName)
                }
                if (inFolder && folderName == null) {
                    folderName = textBuffer.toString()
                    collector.setCollectionName(folderName)
                }
                // This runs for every name element, including Document and Folder names. The start
                // of a Placemark resets it, so outside placemarks it holds the latest such name,
                // which the kml fallback can use.
                placemarkName = textBuffer.toString()
            } else if (qName.lowercase() == "description") {
                val description = textBuffer.toString()
                Logger.logDebug("KMLReaderGeneric#endElement#dec: $description")
                imagePath = null
                if (inPlacemark) {
                    // Finds "<img", then the next src=" after it, and takes the text up to the
                    // following quote. For example, <img src="a.jpg"> gives "a.jpg".
                    var imgIndex = description.indexOf("<img")
                    if (imgIndex != -1) {
                        imgIndex = description.indexOf("src=\"", imgIndex + 1)
                        if (imgIndex != -1) {
                            imgIndex += "src=\"".length
                            val endIndex: Int = description.indexOf("\"", imgIndex + 1)
                            if (endIndex != -1) {
                                val path: String = description.substring(imgIndex, endIndex)
                                // The path is recorded in the collector's image list and also kept
                                // for the waypoint built when the Placemark closes.
                                collector.imagePaths.add(path)
                                imagePath = path
                            }
                        }
                    }
                }

                // Keep the description only if it is not markup
                if (!description.startsWith("<") && !description.endsWith(">")) {
                    placemarkDesc = description
                }
            } else if (qName.lowercase() == "when") {
                whenTimes.add(textBuffer.toString())
            } else if (qName.lowercase() == "gx:MultiTrack".lowercase()) {
                inMultiTrack = false
            } else if (qName.lowercase() == "gx:Track".lowercase()) {
                // Each optional series is used only if its length equals the number of
                // coordinates. For example, 3 gx:coord with 2 when values gives no timestamps, so
                // time stays null; a speed or accuracy series whose length does not match falls
                // back to 0.0.
                val expected = trackPoints.size
                val hasTimestamps = whenTimes.size == expected
                val hasSpeed = speeds.size == expected
                val hasAccuracy = accuracies.size == expected

                // Add the track points with their times, speeds and accuracies
                var idx = 0
                for (coords in trackPoints) {
                    var time: Date? = null
                    if (hasTimestamps) {
                        try {
                            // A parse failure is logged and leaves only that point without a time.
                            time = IsoDates.parseIso(whenTimes[idx])
                        } catch (ex: ParseException) {
                            Logger.logException(ex)
                        }
                    }
                    val speed = if (hasSpeed) speeds[idx] else 0.0
                    val accuracy = if (hasAccuracy) accuracies[idx] else 0.0
                    collector.addTrackPoint(
                        coords.longitude, coords.latitude, true, coords.altitude, time,
                        hasSpeed, speed!!, hasAccuracy, accuracy!!
                    )
                    idx++
                }
                collector.addTrack(
                    placemarkName ?: "Unnamed", placemarkDesc ?: "",
                    null, hasTimestamps, true, hasSpeed, hasAccuracy
                )
                // Clearing here keeps the end of the Placemark from adding these points again as a
                // second track.
                trackPoints.clear()
                trackCount++
                inTrack = false
            } else if (qName.lowercase() == "gx:coord") {
                if (inTrack) {
                    // Only gx:coord inside a gx:Track is kept; its buffered text is parsed by
                    // KmlWriter.parseCoords, and a null result is dropped.
                    KmlWriter.parseCoords(coordsText.toString())?.let { gp ->
                        trackPoints.add(gp)
                    }
                }
                inCoord = false
            } else if (qName.lowercase() == "extendeddata") {
                // nothing to do
            } else if (qName.lowercase() == "SimpleData".lowercase()) {
                // A SimpleData with a missing or blank name attribute is dropped. A repeated name
                // overwrites the earlier value.
                val name: String? = dataName
                if (!name.isNullOrBlank()) {
                    val data = textBuffer.toString()
                    extendedData[name] = data
                }
            } else if (qName.lowercase() == "gx:SimpleArrayData".lowercase()) {
                if (inAccuracy) {
                    inAccuracy = false
                }
                if (inSpeed) {
                    inSpeed = false
                }
            } else if (qName.lowercase() == "gx:value") {
                // Values are stored only inside an accuracy or speed array. A non-numeric value is
                // logged and skipped, which shortens that list, so the size check at the end of
                // gx:Track discards the whole series.
                if (inAccuracy || inSpeed) {
                    try {
                        val value: Double = textBuffer.toString().toDouble()
                        if (inAccuracy) {
                            accuracies.add(value)
                        } else {
                            speeds.add(value)
                        }
                    } catch (ex: NumberFormatException) {
                        Logger.logException(ex)
                    }
                }
            } else if (qName.lowercase() == "folder") {
                inFolder = false
            } else if (qName.lowercase() == "kml") {
                // If no track was added but the collector reports more than zero items, for
                // example points from coordinates outside any Placemark, one track is added. It is
                // named after the document or, failing that, the latest name seen.
                if (trackCount == 0 && collector.count() > 0) {
                    collector.addTrack(documentName ?: placemarkName, "",
                        null, false, true, false, false)
                }
            }
            capturing = false
        }

        override fun startElement(
            uri: String,
            localName: String,
            name: String,
            attributes: Attributes?,
        ) {
            // A new Placemark resets its name, description, ExtendedData and both point lists. The
            // times, speeds and accuracies are reset at the start of their own elements instead.
            if (name.lowercase() == "Placemark".lowercase()) {
                inPlacemark = true
                placemarkName = null
                placemarkDesc = null
                extendedData.clear()
                waypoints.clear()
                trackPoints.clear()
            } else if (name.lowercase() == "MultiGeometry".lowercase()) {
                inMultiGeometry = true
            } else if (name.lowercase() == "Point".lowercase()) {
                inPoint = true
            } else if (name.lowercase() == "LineString".lowercase()) {
                inLineString = true
            } else if (name.lowercase() == "LinearRing".lowercase()) {
                inLinearRing = true
            } else if (name.lowercase() == "coordinates") {
                // Clearing at each start keeps text from an earlier coordinates or gx:coord
                // element out of this one.
                coordsText.clear()
                inCoordinates = true
            } else if (name.lowercase() == "name" || name.lowercase() == "description" || name.lowercase() == "when") {
                capturing = true
            } else if (name.lowercase() == "gx:MultiTrack".lowercase()) {
                inMultiTrack = true
            } else if (name.lowercase() == "gx:Track".lowercase()) {
                // Speeds and accuracies are not cleared here; each is cleared when its own
                // gx:SimpleArrayData starts.
                whenTimes.clear()
                trackPoints.clear()
                inTrack = true
            } else if (name.lowercase() == "gx:coord") {
                coordsText.clear()
                inCoord = true
            } else if (name.lowercase() == "extendeddata") {
                extendedData.clear()
            } else if (name.lowercase() == "SimpleData".lowercase()) {
                dataName = attributes!!.getValue("name")
                capturing = true
            } else if (name.lowercase() == "gx:SimpleArrayData".lowercase()) {
                // Only arrays whose name attribute is exactly "accuracy" or "speed"
                // (case-sensitive) are recorded; values in any other array are ignored.
                if (attributes != null) {
                    val type: String? = attributes.getValue("name")
                    if ("accuracy" == type) {
                        accuracies.clear()
                        inAccuracy = true
                    } else if ("speed" == type) {
                        speeds.clear()
                        inSpeed = true
                    }
                }
            } else if (name.lowercase() == "gx:value") {
                capturing = true
            } else if (name.lowercase() == "folder") {
                folderName = null
                inFolder = true
            }
            // The shared buffer is emptied at the start of each captured element so that it holds
            // only that element's text.
            if (capturing) {
                textBuffer.clear()
            }
        }

        /**
         * Carries the name and description that parseExtendedData picks from the ExtendedData map.
         */
        private class NameDesc {
            private var name: String? = null
            private var desc: String? = null
            fun getName(): String? {
                return desc
            }

            fun getDesc(): String? {
                return name
            }

            fun setDesc(desc: String?) {
                this.desc = desc
            }

            fun setName(name: String?) {
                this.name = name
            }
        }

        init {
            this.collector = collector
            this.listener = listener
        }
    }
}
