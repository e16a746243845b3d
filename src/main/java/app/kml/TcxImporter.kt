/*
 * Parses TCX XML as SAX events and reports activities, laps and trackpoints to an
 * ActivityCollector. startElement sets a flag for the open element and starts a fresh text buffer
 * for value elements. characters appends text to that buffer while a value flag is set. endElement
 * converts the buffered text into fields and clears the flag. A trackpoint is reported at its end
 * tag from the latitude, longitude and altitude fields, which are not cleared between points. A
 * point with no Position therefore repeats the previous coordinates. Laps and activities are
 * likewise reported at their end tags.
 */
package app.kml

import app.geo.IsoDates
import app.geo.Logger
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

/** Parses TCX files (Garmin Training Center XML). */
class TcxImporter(
    private val parseTimes: Boolean = false,
    private val unusedFlag: Boolean = false,
) : SaxKmlReader() {

    /**
     * A new handler is built for each parse, so every parse starts from fresh flags, fields and
     * validity state.
     */
    class TcxHandler(
        private val collector: ActivityCollector,
        private val settings: ImportSettings?,
        private val parseTimes: Boolean,
        private val unusedFlag: Boolean,
    ) : DefaultHandler() {

        /**
         * characters checks the value-element flags to decide whether incoming text belongs to a
         * value that endElement will parse.
         */
        private var inActivities = false
        private var inActivity = false
        private var inId = false
        private var inLap = false
        private var inTrack = false
        private var inTrackpoint = false
        private var inTime = false
        private var inPosition = false
        private var inLatitude = false
        private var inLongitude = false
        private var inAltitude = false
        private var inName = false

        private var activityId: String? = null
        private var sport: String? = null
        private var latitude = 0.0
        private var longitude = 0.0
        private var altitude = 0.0
        private var time: Date? = null

        /**
         * valid turns false when a time is missing or unparseable while parseTimes is set.
         * trackValid turns false when a trackpoint has no usable altitude. Both describe the
         * current activity and go back to true after it is reported.
         */
        private var valid = true
        private var hasAltitude = false
        private var trackValid = true
        private var textBuffer: StringBuilder? = null

        private fun resetBuffer() {
            textBuffer = StringBuilder()
        }

        /**
         * SAX may deliver one element's text in several chunks, so the text is appended rather
         * than assigned.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            when {
                inTime || inLatitude || inLongitude || inAltitude || inName ->
                    textBuffer!!.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)
            when (localName) {
                "Activities" -> inActivities = false
                "Activity" -> {
                    // The activity is reported at its end tag, so Id and Sport seen earlier are
                    // already set; valid and trackValid cover this activity's trackpoints and
                    // are reset once it is reported.
                    collector.addActivity(activityId, sport, null, valid, trackValid, false, false)
                    valid = true
                    trackValid = true
                    inActivity = false
                }
                "Id" -> {
                    activityId = textBuffer!!.toString()
                    inId = false
                }
                "Lap" -> {
                    collector.endLap()
                    inLap = false
                }
                "Track" -> inTrack = false
                "Trackpoint" -> {
                    // hasAltitude tells the collector whether the altitude value belongs to this
                    // point or is left over from an earlier one.
                    collector.addTrackpoint(latitude, longitude, hasAltitude, altitude, time, false, 0.0, false, 0.0)
                    // A point without a time marks the activity invalid only when times are being
                    // parsed.
                    if (parseTimes && time == null) valid = false
                    // time and hasAltitude are cleared so the next trackpoint does not inherit
                    // them.
                    time = null
                    if (!hasAltitude) trackValid = false
                    hasAltitude = false
                    inTrackpoint = false
                }
                "Position" -> inPosition = false
                "LatitudeDegrees" -> {
                    // Malformed latitude text throws NumberFormatException out of the handler.
                    // Altitude instead catches this error.
                    textBuffer?.let { latitude = it.toString().toDouble() }
                    inLatitude = false
                }
                "LongitudeDegrees" -> {
                    textBuffer?.let { longitude = it.toString().toDouble() }
                    longitude = textBuffer!!.toString().toDouble()
                    inLongitude = false
                }
                "AltitudeMeters" -> {
                    try {
                        textBuffer?.let { altitude = it.toString().toDouble() }
                        // hasAltitude is set only after the parse succeeds. On failure the
                        // altitude value stays as it was, and the whole track is marked without
                        // valid altitude.
                        hasAltitude = true
                    } catch (e: NumberFormatException) {
                        Logger.logException(e)
                        trackValid = false
                    }
                    inAltitude = false
                }
                "Name" -> inName = false
                "Time" -> {
                    if (parseTimes) {
                        try {
                            // On a ParseException the time stays null, and the activity is marked
                            // invalid.
                            textBuffer?.let { time = IsoDates.parseIso(it.toString()) }
                        } catch (e: ParseException) {
                            Logger.logException(e)
                            valid = false
                        }
                    }
                    inTime = false
                }
            }
        }

        override fun startElement(uri: String, localName: String, name: String, attributes: Attributes) {
            super.startElement(uri, localName, name, attributes)
            when (localName) {
                "Activities" -> inActivities = true
                "Activity" -> {
                    // If the attribute is absent, sport keeps the value from the previous
                    // activity.
                    attributes.getValue("Sport")?.let { sport = it }
                    inActivity = true
                }
                "Id" -> {
                    resetBuffer()
                    inId = true
                }
                "Lap" -> inLap = true
                "Track" -> inTrack = true
                "Trackpoint" -> inTrackpoint = true
                "Position" -> inPosition = true
                "LatitudeDegrees" -> {
                    resetBuffer()
                    inLatitude = true
                }
                "LongitudeDegrees" -> {
                    resetBuffer()
                    inLongitude = true
                }
                "AltitudeMeters" -> {
                    resetBuffer()
                    inAltitude = true
                }
                "Name" -> {
                    resetBuffer()
                    inName = true
                }
                "Time" -> {
                    // The Time text is collected into a fresh buffer only when times will be
                    // parsed.
                    if (parseTimes) resetBuffer()
                    inTime = true
                }
            }
        }
    }

    override fun createHandler(collector: ActivityCollector, settings: ImportSettings?) =
        TcxHandler(collector, settings, parseTimes, unusedFlag)
}
