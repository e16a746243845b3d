/*
 * Converts between WGS84 latitude/longitude and UTM grid positions with proj4j, and computes zone
 * numbers, latitude bands and zone bounding boxes. Formatting runs format → formatInto →
 * formatIntoWithZone, which picks the zone and band, builds a "+proj=utm" spec and calls
 * transformLatLonToSpec. Parsing runs parseUtm or coordToLatLon into transformUtmToLatLon. Each
 * direction caches its last spec and transform, and every call shares srcPoint, dstPoint, coordBuf
 * and tmpLatLon, so one instance must not be used by concurrent threads.
 */
package app.geo

import android.location.Location
import geo2.BoundingBox
import geo2.GeoPoint2
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import java.util.regex.Pattern

/**
 * Converter from latitude/longitude to UTM grid position.
 */
class UtmMgrsConverter : CoordinateFormatter() {

    /**
     * Cache key for srcCrs and utmToWgs; both are rebuilt only when a different spec string
     * arrives.
     */
    private var lastUtmSpec: String? = null
    private lateinit var srcCrs: CoordinateReferenceSystem
    private lateinit var utmToWgs: CoordinateTransform

    /**
     * Cache key for utmCrs and wgsToSpec in the forward direction.
     */
    private var lastSpec: String? = null
    private lateinit var utmCrs: CoordinateReferenceSystem
    private lateinit var wgsToSpec: CoordinateTransform

    /**
     * Scratch points shared by both directions and overwritten by every transform.
     */
    private lateinit var srcPoint: ProjCoordinate
    private lateinit var dstPoint: ProjCoordinate

    /**
     * Overwritten by each format call; format returns its string form, not the buffer.
     */
    private val coordBuf = GridPosition()

    /**
     * Scratch array used by formatIntoWithZone and bboxForZone; each overwrites it.
     */
    private val tmpLatLon = DoubleArray(2)

    private val tmpBox = BoundingBox()

    private val transformFactory = CoordinateTransformFactory()

    private val crsFactory = CRSFactory()
    /**
     * Longitude/latitude axis order, so x carries longitude and y carries latitude.
     */
    private val wgs84Crs = crsFactory.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84 +units=degrees")

    init {
        srcPoint = ProjCoordinate()
        dstPoint = ProjCoordinate()
    }

    /**
     * Transform UTM to lat/lon.
     *
     * @param utmSpec    The WGS84 UTM spec ('+proj=utm +zone...'). Make sure zone, hemisphere and other parameters are correct.
     */
    private fun transformUtmToLatLon(utmSpec: String, utmEasting: Double, utmNorthing: Double,
                                     latLon: DoubleArray) {
        if (lastUtmSpec == null || lastUtmSpec != utmSpec) {
            srcCrs = crsFactory.createFromParameters("utm2latlon", utmSpec)
            utmToWgs = transformFactory.createTransform(srcCrs, wgs84Crs)
            lastUtmSpec = utmSpec
        }

        srcPoint.x = utmEasting
        srcPoint.y = utmNorthing
        utmToWgs.transform(srcPoint, dstPoint)
        // proj4j yields x as longitude and y as latitude, so they are stored swapped as [lat,
        // lon].
        latLon[1] = dstPoint.x
        latLon[0] = dstPoint.y
    }


    /**
     * Transform lon/lat to the coordinate system given by [toSpec].
     */
    fun transformLatLonToSpec(toSpec: String, x: Double, y: Double, reuse: DoubleArray) {
        if (lastSpec == null || lastSpec != toSpec) {
            utmCrs = createCrs(toSpec)
            wgsToSpec = transformFactory.createTransform(wgs84Crs, utmCrs)
            lastSpec = toSpec
        }

        srcPoint.x = x
        srcPoint.y = y
        wgsToSpec.transform(srcPoint, dstPoint)

        // For a UTM spec, reuse receives [easting, northing].
        reuse[0] = dstPoint.x
        reuse[1] = dstPoint.y
    }

    private fun createCrs(spec: String): CoordinateReferenceSystem {
        // A spec with neither "+" nor "=" is treated as a CRS name; anything else is parsed as
        // parameters.
        return if (spec.indexOf("+") < 0 && spec.indexOf("=") < 0) {
            crsFactory.createFromName(spec)
        }
        else {
            crsFactory.createFromParameters("Anon", spec)
        }
    }

    /**
     * Check value range!
     */
    fun checkRange(lat: Double, lon: Double) {
        // Bounds are inclusive: latitude 84 passes and 84.1 throws.
        if (lat < -80 || lat > 84 || lon < -180 || lon > 180) {
            throw IllegalArgumentException("Valid range: latitude [-80,84], longitude [-180,180].")
        }
    }

    /**
     * Format lat/lon as grid position string.
     */
    override fun format(latitude: Double, longitude: Double): String {
        formatInto(latitude, longitude, coordBuf)
        return coordBuf.toString()
    }

    fun formatInto(latitude: Double, longitude: Double, reuseCoord: GridPosition) {
        formatIntoWithZone(latitude, longitude, reuseCoord, false)
    }

    /**
     * When sameZone is true, the zone number and band already in reuse are kept, so a point
     * outside that zone is still projected into it; a null latZone makes utmHemisphere's !! throw.
     */
    fun formatIntoWithZone(latitude: Double, longitude: Double, reuse: GridPosition?, sameZone: Boolean) {
        val coord = reuse ?: GridPosition()
        checkRange(latitude, longitude)

        val zoneNo = if (sameZone) coord.zoneNumber else zoneNumberFor(longitude, latitude)
        val latZone = if (sameZone) coord.latZone else latBandFor(latitude)

        // Without sameZone the hemisphere follows the latitude sign: latitude -0.5 adds "+south".
        val utmSpec = if (sameZone) utmSpec(zoneNo, utmHemisphere(latZone) == "S") else utmSpecFor(zoneNo, latitude)

        transformLatLonToSpec(utmSpec, longitude, latitude, tmpLatLon)
        coord.set(zoneNo, latZone!!, tmpLatLon[0], tmpLatLon[1])
    }

    /**
     * Utm coordinates from Android location object, written into [coordReuse].
     */
    fun formatLocation(loc: Location, coordReuse: GridPosition) {
        formatInto(loc.latitude, loc.longitude, coordReuse)
    }

    fun formatGeoPoint(gp: GeoPoint2, coordReuse: GridPosition) {
        formatInto(gp.latitude, gp.longitude, coordReuse)
    }

    fun formatGeoPointWith(gp: GeoPoint2, coordReuse: GridPosition, sameZone: Boolean) {
        formatIntoWithZone(gp.latitude, gp.longitude, coordReuse, sameZone)
    }

    /**
     * Method for determining contained UTM zone.
     *
     * @param longitude the longitude (in degree)
     * @param latitude  the latitude (in degree)
     * @return the UTM zone number.
     */
    fun zoneNumberFor(longitude: Double, latitude: Double): Int {
        // Band V maps longitudes in [3, 12) to zone 32. Band X checks its ranges in order and
        // returns 31, 33, 35 or 37, never 32, 34 or 36.
        val latBand = latBandFor(latitude)

        if ("V" == latBand) {
            // 32 only if longitude between 3 East and 12 East
            if (longitude >= 3 && longitude < 12) return 32
        } else if ("X" == latBand) {
            if (longitude >= 0 && longitude < 9) return 31
            if (longitude >= 9 && longitude < 21) return 33
            if (longitude >= 21 && longitude < 33) return 35
            if (longitude >= 31 && longitude < 42) return 37
        }

        // Example: longitude 10 gives 10/6+31 = 32.67, so zone 32. Longitude -75 gives 105/6+1 =
        // 18.5, so zone 18. Longitude 180 gives 61, which wraps to 1.
        val zoneCandidateFraction = if (longitude < 0) (longitude + 180) / 6 + 1 else longitude / 6 + 31
        return if (zoneCandidateFraction.toInt() > 60) (zoneCandidateFraction - 60).toInt() else zoneCandidateFraction.toInt()
    }

    /**
     * Use this method to find the UTM band for the given latitude.
     *
     * @param latitude The latitude.
     * @return The UTM-band for the given coordinate.
     */
    fun latBandFor(latitude: Double): String {
        // No range check is made: anything below -72 is "C", and anything at or above 72 is "X".
        return if (latitude < -72.0) "C"
        else if (latitude < -64.0) "D"
        else if (latitude < -56.0) "E"
        else if (latitude < -48.0) "F"
        else if (latitude < -40.0) "G"
        else if (latitude < -32.0) "H"
        else if (latitude < -24.0) "J"
        else if (latitude < -16.0) "K"
        else if (latitude < -8.0) "L"
        else if (latitude < 0.0) "M"
        else if (latitude < 8.0) "N"
        else if (latitude < 16.0) "P"
        else if (latitude < 24.0) "Q"
        else if (latitude < 32.0) "R"
        else if (latitude < 40.0) "S"
        else if (latitude < 48.0) "T"
        else if (latitude < 56.0) "U"
        else if (latitude < 64.0) "V"
        else if (latitude < 72.0) "W"
        else "X"
    }

    /**
     * Writes the southern and northern latitude limits of the given band into [reusePoints].
     */
    fun zoneBounds(utmLatZoneGiven: String, reusePoints: DoubleArray?) {
        val points = if (reusePoints == null || reusePoints.size != 2) DoubleArray(2) else reusePoints
        // Uppercasing lets lowercase band letters through.
        val band = utmLatZoneGiven.uppercase()

        // latBands holds one more limit than utmBands has letters, so index r and r+1 bracket the
        // band. For "T", r is 15, giving 40.0 and 48.0.
        val r = utmBands.indexOfFirst { it == band }
        // Letters outside utmBands, such as "A", "I" or "O", throw.
        if (r == -1) throw IllegalArgumentException("Illegal utmZone $band")

        val bounds = latBands
        points[0] = bounds[r]
        points[1] = bounds[r + 1]
    }

    private fun utmSpecFor(zoneNo: Int, latitude: Double): String {
        return utmSpec(zoneNo, latitude < 0)
    }

    /**
     * Zone 33 south gives "+proj=utm +zone=33 +south +ellps=WGS84 +datum=WGS84 +units=m +no_defs".
     */
    fun utmSpec(zoneNo: Int, south: Boolean): String {
        return StringBuilder("+proj=utm +zone=").apply {
            append(zoneNo.toString())
            append(" ")
            if (south) append("+south ")
            append("+ellps=WGS84 +datum=WGS84 +units=m +no_defs")
        }.toString()
    }

    /**
     * zoneBounds overwrites tmpLatLon with the southern and northern limits. setBounds then
     * receives the northern limit, maxLon, the southern limit and minLon, in that order.
     */
    private fun bboxForZone(zoneNo: Int, latBand: String, reuseBox: BoundingBox?) {
        val box = reuseBox ?: BoundingBox()
        zoneBounds(latBand, tmpLatLon)

        val minLon = zoneLonStart(zoneNo, latBand)
        val maxLon = zoneLonStart(zoneNo + 1, latBand)

        // minLon and maxLon are the start of this zone and of the next one.
        box.setBounds(tmpLatLon[1], maxLon, tmpLatLon[0], minLon)
    }

    fun zoneBBox(longitude: Double, latitude: Double, reuseBBox: BoundingBox) {
        bboxForZone(zoneNumberFor(longitude, latitude), latBandFor(latitude), reuseBBox)
    }

    private fun zoneLonStart(zoneNo: Int, latBand: String): Double {
        // Example: zone 32 starts at 31*6-180 = 6.0, shifted to 3.0 in band V. Zone 33 in band X
        // starts at 12-3 = 9.0, which matches zoneNumberFor.
        var lonStart = ((zoneNo - 1) * 6 - 180).toDouble()

        if ("V" == latBand) {
            if (zoneNo == 32) lonStart -= 3
        } else if ("X" == latBand) {
            if (zoneNo == 32 || zoneNo == 34 || zoneNo == 36) lonStart += 3
            if (zoneNo == 33 || zoneNo == 35 || zoneNo == 37) lonStart -= 3
        }

        return lonStart
    }

    /**
     * Transform a formatted UTM coordinate string to lat/lon.
     *
     * @param utms    The formatted UTM coordinate as a String
     */
    fun parseUtm(utms: String, latLon: DoubleArray) {
        /*
         * 0: Matched Expression 
         * 1: Zone 
         * 2: Letter Part 
         * 3: UTM Easting 
         * 4: UTM Northing
         */

        val matcher = utmPattern.matcher(utms)
        if (matcher.matches() && matcher.groupCount() >= 4) {
            val zoneNo = matcher.group(1).toInt()
            val latZone = matcher.group(2)
            val easting = matcher.group(3).toDouble()
            val northing = matcher.group(4).toDouble()

            transformUtmToLatLon(utmSpec(zoneNo, utmHemisphere(latZone) == "S"), easting, northing, latLon)

            return
        }

        throw IllegalArgumentException("Wrong format: $utms")
    }

    private fun utmHemisphere(latZone: String?): String {
        // Band letters A through M give "S" and all others give "N": "M" is south, "N" is north.
        return if ("ACDEFGHJKLM".indexOf(latZone!!) > -1) "S"
        else "N"
    }

    /**
     * The zone and hemisphere come from coord itself; latLon receives [lat, lon].
     */
    fun coordToLatLon(coord: GridPosition, latLon: DoubleArray) {
        val south = utmHemisphere(coord.latZone) == "S"
        transformUtmToLatLon(utmSpec(coord.zoneNumber, south), coord.easting, coord.northing, latLon)
    }

    companion object {
        /** The latitude band limits, usually 8 deg, `X` is 12. */
        val latBands = doubleArrayOf(-80.0, -72.0, -64.0, -56.0, -48.0, -40.0, -32.0, -24.0, -16.0, -8.0, 0.0, 8.0, 16.0, 24.0, 32.0, 40.0, 48.0, 56.0, 64.0, 72.0, 84.0)

        /**
         * Letters defining the actual latitude band of the UTM system. Starting at -80.0 deg to 84 deg.
         */
        val utmBands = arrayOf("C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X")

        /**
         * Compiled on first use; matches() requires the whole string, and spaces between the parts
         * are optional.
         */
        private val utmPattern: Pattern by lazy { Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([0-9.,]{1,16}) *([0-9.,]{1,16})") }
    }
}
