/*
 * Checks the grid conversions against known points. UtmMgrsConverter and MgrsConverter fill a
 * GridPosition or a two-element latitude and longitude array passed in, rather than returning
 * values. The tests cover a UTM round trip, MGRS references of two precisions, zone and band rules
 * south of the equator and in the Norway and Svalbard exceptions, parsing UTM text and refusing
 * bad text, and DMS text with hemisphere letters.
 */
package app.geo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordinateConversionTest {
    private val converter = UtmMgrsConverter()

    @Test
    fun utmPositionFromLatLonAndBack() {
        val pos = GridPosition()
        // 13.405 E gives zone floor((13.405 + 180) / 6) + 1 = 33, and 52.52 N falls in band U,
        // which covers 48 to 56 N.
        converter.formatInto(52.52, 13.405, pos)
        assertEquals(33, pos.zoneNumber)
        assertEquals("U", pos.latZone)
        // The 500 m tolerance only checks the size of the coordinates; the round trip below must
        // return within 1e-6 degrees, about 0.1 m.
        assertEquals(391_780.0, pos.easting, 500.0)
        assertEquals(5_820_070.0, pos.northing, 500.0)

        val latLon = DoubleArray(2)
        converter.coordToLatLon(pos, latLon)
        assertEquals(52.52, latLon[0], 1e-6)
        assertEquals(13.405, latLon[1], 1e-6)
    }

    /** An MGRS reference with three digits a side names hundreds of metres: it is the five-digit one with two zeros added. */
    @Test
    fun mgrsWithFewerDigitsIsScaledNotPadded() {
        val mgrs = MgrsConverter()
        val full = mgrs.format(52.52, 13.405).replace(" ", "")
        // Without spaces the reference ends in ten digits, five for easting and then five for
        // northing, so dropLast(10) leaves the zone, the band and the 100 km square.
        val square = full.dropLast(10)
        val (e, n) = full.takeLast(10).chunked(5)
        // With easting digits 12345, for example, the short form carries 123 and the long one
        // 12300; both must parse to the same point.
        val short = DoubleArray(2).also { mgrs.parseCoordinate(square + e.take(3) + n.take(3), it) }
        val long = DoubleArray(2).also { mgrs.parseCoordinate(square + e.take(3) + "00" + n.take(3) + "00", it) }
        assertEquals(long[0], short[0], 1e-6)
        assertEquals(long[1], short[1], 1e-6)
        // A 100 m precision reference still lands within 0.01 degrees of the original latitude.
        assertEquals(52.52, long[0], 0.01)
    }

    @Test
    fun zoneRulesForSouthernHemisphereAndNorwayAndSvalbard() {
        val pos = GridPosition()
        // 151.2093 E gives zone floor(331.2093 / 6) + 1 = 56, and 33.87 S lies in band H, which
        // covers 40 to 32 S.
        converter.formatInto(-33.8688, 151.2093, pos)
        assertEquals(56, pos.zoneNumber)
        assertEquals("H", pos.latZone)
        // A southern northing is counted from 10 000 000 m at the equator, so about 3.75 million
        // metres south of it comes to about 6.25 million.
        assertTrue(pos.northing > 6_000_000)
        // Band V: 3..12 degrees east is zone 32, not 31.
        assertEquals(32, converter.zoneNumberFor(5.0, 60.0))
        assertEquals(31, converter.zoneNumberFor(2.0, 60.0))
        // Band X has the wide zones 31, 33, 35, 37.
        assertEquals(33, converter.zoneNumberFor(15.0, 78.0))
        // The equator belongs to the northern band N, and any negative latitude falls in M.
        assertEquals("N", converter.latBandFor(0.0))
        assertEquals("M", converter.latBandFor(-0.1))
    }

    @Test
    fun utmTextParsesToLatLon() {
        val latLon = DoubleArray(2)
        // The text is zone and band, then easting, then northing, here the point of the first
        // test.
        converter.parseUtm("33U 391780 5820070", latLon)
        assertEquals(52.52, latLon[0], 0.01)
        assertEquals(13.405, latLon[1], 0.01)
    }

    @Test(expected = IllegalArgumentException::class)
    fun utmTextOfWrongFormatIsRefused() {
        // The test passes only if IllegalArgumentException is thrown.
        converter.parseUtm("not a grid reference", DoubleArray(2))
    }

    @Test
    fun dmsTextParsesWithHemisphereSign() {
        // 45 + 32/60 + 30.5/3600 = 45.541805.
        assertEquals(45.541805, DmsAngle.parse("N45 32 30.5").getDecimalDegrees(), 1e-5)
        assertEquals(-45.5, DmsAngle.parse("45 30 W").getDecimalDegrees(), 1e-9)
        // 7/60 + 28.6/3600 = 0.124611, made negative by the trailing W.
        assertEquals(-0.12461, DmsAngle.parse("0 7 28.6 W").getDecimalDegrees(), 1e-5) // under one degree, still west
        // A comma is accepted as the decimal separator.
        assertEquals(53.53092, DmsAngle.parseDecimal("53,53092").getDecimalDegrees(), 1e-9)
    }
}
