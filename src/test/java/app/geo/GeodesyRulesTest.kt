/*
 * Checks the geodesy classes against values worked out separately. VincentyGeodesic's inverse and
 * direct solutions are tested on a published reference line and on the equator. AreaCalculator's
 * area and perimeter are compared with closed-form ellipsoid formulas computed by the private
 * helpers. DmsAngle is tested for carry rounding between seconds, minutes and degrees, and
 * UtmMgrsConverter for its zone and band edges. All expected values use the WGS84 semi-major axis
 * a and eccentricity e held as fields.
 */
package app.geo

import geo2.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The geodesy rules: geodesic distance and area against known values, DMS rounding, UTM zone edges and polar limits. */
@RunWith(RobolectricTestRunner::class)
class GeodesyRulesTest {

    /**
     * The sign must be applied to the whole result, as in -dms(37, ...), because dms(-37, 57, ...)
     * would add positive minutes to a negative degree.
     */
    private fun dms(d: Int, m: Int, s: Double) = d + m / 60.0 + s / 3600.0

    @Test
    fun vincentyMatchesTheFlindersPeakBuninyongReferenceAndTheEquatorArc() {
        // Geoscience Australia's worked example (WGS84): 54 972.271 m, azimuths 306°52'05.37" and 307°10'25.07"
        val g = Geodesic.VincentyGeodesic()
        // Southern latitudes are passed as negatives; the result carries the distance and the
        // start and end bearings.
        val r = g.inverse(-dms(37, 57, 3.72030), dms(144, 25, 29.52440), -dms(37, 39, 10.15610), dms(143, 55, 35.38390))
        assertEquals(54_972.271, r.distance, 0.001)
        assertEquals(dms(306, 52, 5.37), r.initialBearing, 0.01 / 3600)
        assertEquals(dms(307, 10, 25.07), r.finalBearing, 0.01 / 3600)
        // The direct problem, started from the first point with the distance and bearing just
        // found, must land on the second point within 1e-7 degrees, about 1 cm.
        val end = g.computeDestination(-dms(37, 57, 3.72030), dms(144, 25, 29.52440), 54_972.271, dms(306, 52, 5.37), GeoPoint())
        assertEquals(-dms(37, 39, 10.15610), end.latitude, 1e-7)
        assertEquals(dms(143, 55, 35.38390), end.longitude, 1e-7)
        // along the equator a geodesic is the equator: a·Δλ
        assertEquals(6_378_137.0 * PI / 180, g.distanceMeters(0.0, 10.0, 0.0, 11.0), 1e-6)
    }

    /**
     * a is the WGS84 semi-major axis, and e is the first eccentricity, taken from the flattening f
     * as e² = f(2 − f), giving about 0.0818.
     */
    private val a = 6_378_137.0
    private val e = (1 / 298.257223563).let { f -> sqrt(f * (2 - f)) }

    /** Area on the WGS84 ellipsoid between two parallels and meridians (authalic formula). */
    private fun quadArea(lat1: Double, lat2: Double, dLon: Double): Double {
        // q grows with latitude, so lat2 above lat1 gives a positive area; the area is Δλ·a²(1 −
        // e²)/2 times the difference of q.
        fun q(lat: Double) = sin(Math.toRadians(lat)).let { s -> s / (1 - e * e * s * s) + ln((1 + e * s) / (1 - e * s)) / (2 * e) }
        // Proportional to dLon, so quadArea(…, 0.02) / 2 is the area of a triangle spanning 0.02
        // degrees at its base and the full height.
        return Math.toRadians(dLon) * a * a * (1 - e * e) / 2 * (q(lat2) - q(lat1))
    }

    /** Short arcs of a parallel and of a meridian on the ellipsoid (radii of curvature). */
    private fun parallelArc(lat: Double, dLon: Double) = sin(Math.toRadians(lat)).let { s -> a * cos(Math.toRadians(lat)) / sqrt(1 - e * e * s * s) * Math.toRadians(dLon) }
    /**
     * The parallel arc uses the prime vertical radius N·cos φ; the meridian arc uses the meridian
     * radius a(1 − e²)/(1 − e² sin²φ)^1.5 at the middle latitude, times Δφ in radians.
     */
    private fun meridianArc(lat: Double, dLat: Double) = sin(Math.toRadians(lat + dLat / 2)).let { s -> a * (1 - e * e) / (1 - e * e * s * s).pow(1.5) * Math.toRadians(dLat) }

    @Test
    fun areaAndPerimeterOfSmallPolygonsMatchTheEllipsoidAlsoAcrossAUtmZoneEdge() {
        val calc = AreaCalculator()
        // Corners run south-west, south-east, north-east, north-west, which is counter-clockwise.
        fun box(s: Double, w: Double, n: Double, e: Double) = arrayListOf<geo2.GeoPoint2>(GeoPoint(s, w), GeoPoint(s, e), GeoPoint(n, e), GeoPoint(n, w))
        // UTM grid areas are off by the scale factor (at most 0.08 % within a zone): 0.1 % allowed
        val inZone = box(48.0, 9.0, 48.01, 9.015)
        // The box is about 1112 m by 1117 m, roughly 1.24 km², so the tolerance comes to about
        // 1240 m².
        assertEquals(quadArea(48.0, 48.01, 0.015), calc.areaOf(inZone), quadArea(48.0, 48.01, 0.015) * 1e-3)
        // three corners in zone 32, one in zone 31: all projected into zone 32
        val edge = arrayListOf<geo2.GeoPoint2>(GeoPoint(48.0, 5.99), GeoPoint(48.0, 6.02), GeoPoint(48.01, 6.02), GeoPoint(48.01, 6.01))
        val expected = quadArea(48.0, 48.01, 0.03) - quadArea(48.0, 48.01, 0.02) / 2 // the trapezoid: the box less the cut-off triangle
        // The south side spans 5.99 to 6.02 and the north side 6.01 to 6.02, so the shape is 0.03
        // degrees wide at the bottom and 0.01 at the top.
        assertEquals(expected, calc.areaOf(edge), expected * 1e-3)
        // Two parallel sides at their own latitudes plus two equal meridian sides, within 1 cm.
        assertEquals(parallelArc(48.0, 0.015) + parallelArc(48.01, 0.015) + 2 * meridianArc(48.0, 0.01), calc.perimeterOf(inZone), 0.01)
        // Two points enclose nothing, so the area must be exactly zero.
        assertEquals(0.0, calc.areaOf(arrayListOf(GeoPoint(48.0, 9.0), GeoPoint(48.1, 9.1))), 0.0)
    }

    @Test
    fun dmsSecondsAndMinutesRoundOverOnlyWhenTheShownValueReachesSixty() {
        val a = DmsAngle(dms(10, 59, 59.97))                          // shown to 0.1": 60.0" is the next minute and degree
        assertEquals("11°00'0\"N", a.formatLatitude(DmsAngle.DmsStyle.DEGMINSEC))
        a.setDecimal(-dms(10, 59, 58.0))                               // 59.967' stays below the next degree
        // A negative value written as longitude gets W, and 58.0 seconds are shown without
        // decimals.
        assertEquals("10°59'58\"W", a.formatLongitude(DmsAngle.DmsStyle.DEGMINSEC))
        assertEquals("10°59.967'W", a.formatLongitude(DmsAngle.DmsStyle.DEGMIN))
        a.setDecimal(dms(45, 12, 59.96))
        // After the carry to 13 minutes, zero seconds are still written as 00.00 in the
        // steady-length style, so the text keeps its width.
        assertEquals("45°13'00.00\"N", a.formatLatitude(DmsAngle.DmsStyle.DEGMINSEC_STEADY_LENGTH))
    }

    @Test
    fun utmZoneEdgesFollowTheStandardAndThePolarBandsAreRefused() {
        val c = UtmMgrsConverter()
        // a zone starts at its western meridian (GeographicLib's UTMUPS::StandardZone), in the Norway and Svalbard bands too
        assertEquals(listOf(31, 32, 32, 33), listOf(5.999, 6.0, 11.999, 12.0).map { c.zoneNumberFor(it, 48.0) })
        // At 60 N, band V, zone 32 already starts at 3 E.
        assertEquals(listOf(31, 32, 33), listOf(2.999, 3.0, 12.0).map { c.zoneNumberFor(it, 60.0) })
        // At 75 N, band X, zones 32, 34 and 36 do not exist: 9.0 jumps from 31 to 33, and 42.0 is
        // past 37, which ends there.
        assertEquals(listOf(31, 33, 35, 37, 38), listOf(8.999, 9.0, 21.0, 33.0, 42.0).map { c.zoneNumberFor(it, 75.0) })
        // -80 is the lowest band C, 84 is still X, and X begins at 72, so 71.999 is W.
        assertEquals(listOf("C", "X", "W"), listOf(-80.0, 84.0, 71.999).map { c.latBandFor(it) })
        val pos = GridPosition()
        // 84.0 N itself is still converted; only latitudes past it are refused below.
        c.formatInto(84.0, 0.5, pos)
        assertEquals(listOf(31, "X"), listOf(pos.zoneNumber, pos.latZone))
        // beyond 84 N and 80 S the polar stereographic grids (UPS) take over: UTM refuses
        assertThrows(IllegalArgumentException::class.java) { c.formatInto(84.01, 0.5, pos) }
        assertThrows(IllegalArgumentException::class.java) { c.formatInto(-80.01, 0.5, pos) }
    }
}
