/*
 * Converts lat/lon to MGRS text and parses MGRS text back to lat/lon. Parsing runs
 * parseCoordinate, then toLatLon, which checks the regex, pads both digit groups to five digits
 * and rebuilds a compact string. toEastingNorthing splits that string with parseComponents and
 * lets setZoneParams and setBandParams fill the zone and band fields. It then turns the two 100 km
 * letters into a full UTM easting and northing, and the text goes to geoCalc.parseUtm with the
 * caller's array. Formatting projects through geoCalc into latLonBuffer and hands the values to
 * the shared MgrsFormatter; those fields and buffers are overwritten on every call.
 */
package app.geo

import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * Convert between MGRS and decimal degrees.
 */
class MgrsConverter : CoordinateFormatter() {
    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"

        // band index, min northing, north latitude, south latitude, northing offset
        private val bandTable = arrayOf(
            doubleArrayOf(('C' - 'A').toDouble(), 1100000.0, -72.0, -80.5, 0.0),
            doubleArrayOf(('D' - 'A').toDouble(), 2000000.0, -64.0, -72.0, 2000000.0),
            doubleArrayOf(('E' - 'A').toDouble(), 2800000.0, -56.0, -64.0, 2000000.0),
            doubleArrayOf(('F' - 'A').toDouble(), 3700000.0, -48.0, -56.0, 2000000.0),
            doubleArrayOf(('G' - 'A').toDouble(), 4600000.0, -40.0, -48.0, 4000000.0),
            doubleArrayOf(('H' - 'A').toDouble(), 5500000.0, -32.0, -40.0, 4000000.0),
            doubleArrayOf(('J' - 'A').toDouble(), 6400000.0, -24.0, -32.0, 6000000.0),
            doubleArrayOf(('K' - 'A').toDouble(), 7300000.0, -16.0, -24.0, 6000000.0),
            doubleArrayOf(('L' - 'A').toDouble(), 8200000.0, -8.0, -16.0, 8000000.0),
            doubleArrayOf(('M' - 'A').toDouble(), 9100000.0, 0.0, -8.0, 8000000.0),
            doubleArrayOf(('N' - 'A').toDouble(), 0.0, 8.0, 0.0, 0.0),
            doubleArrayOf(('P' - 'A').toDouble(), 800000.0, 16.0, 8.0, 0.0),
            doubleArrayOf(('Q' - 'A').toDouble(), 1700000.0, 24.0, 16.0, 0.0),
            doubleArrayOf(('R' - 'A').toDouble(), 2600000.0, 32.0, 24.0, 2000000.0),
            doubleArrayOf(('S' - 'A').toDouble(), 3500000.0, 40.0, 32.0, 2000000.0),
            doubleArrayOf(('T' - 'A').toDouble(), 4400000.0, 48.0, 40.0, 4000000.0),
            doubleArrayOf(('U' - 'A').toDouble(), 5300000.0, 56.0, 48.0, 4000000.0),
            doubleArrayOf(('V' - 'A').toDouble(), 6200000.0, 64.0, 56.0, 6000000.0),
            doubleArrayOf(('W' - 'A').toDouble(), 7000000.0, 72.0, 64.0, 6000000.0),
            doubleArrayOf(('X' - 'A').toDouble(), 7900000.0, 84.5, 72.0, 6000000.0)
        )
        /**
         * Groups are a 1–2 digit zone, a band letter, column and row letters, one run of up to ten
         * digits and an optional second run; spaces may separate them and case is ignored.
         * groupCount() reports the pattern's group count, always 6, so callers read group(6),
         * which is null when no second run was given.
         */
        private val pattern: Pattern by lazy {
            Pattern.compile("([0-9]{1,2}) *([A-X]{1}) *([A-Z]{1}) *([A-Z]{1}) *([0-9]{1,10})(?: *([0-9]{1,10}))?", Pattern.CASE_INSENSITIVE)
        }
    }

    /**
     * The individual components of an MGRS string as returned by parseComponents
     */
    private inner class MgrsParts(
        private val zone: Int,
        private val band: Int,
        private val column: Int,
        private val row: Int,
        private val easting: Double,
        private val northing: Double,
        private val precision: Int
    ) {

        /**
         * Gets the easting component.
         * @return The easting.
         */
        fun getEasting(): Double {
            return easting
        }

        /**
         * Gets the band component.
         * @return The band.
         */
        fun getBand(): Int {
            return band
        }

        /**
         * Gets the northing component.
         * @return The northing.
         */
        fun getNorthing(): Double {
            return northing
        }

        /**
         * Gets the column component.
         */
        fun getColumn(): Int {
            return column
        }

        /**
         * Gets the row component.
         * @return The row.
         */
        fun getRow(): Int {
            return row
        }

        /**
         * Gets the zone component.
         * @return The zone number.
         */
        fun getZone(): Int {
            return zone
        }

        /**
         * Get mgrs string representation.
         */
        override fun toString(): String {
            return "MGRS: $zone ${ALPHABET[band]} ${ALPHABET[column]}${ALPHABET[row]} $easting $northing ($precision)"
        }
    }

    /**
     * columnMin, columnMax and eastingOffset are written by setZoneParams, and minNorthing and
     * northingOffset by setBandParams; toEastingNorthing reads them right after those calls.
     */
    private var columnMin: Long = 0
    private var columnMax: Long = 0
    private var minNorthing: Double = 0.0
    private var northingOffset: Double = 0.0
    private var eastingOffset: Double = 0.0
    /**
     * Has no decimals and pads with leading zeros to at least five digits, e.g. 12300.0 gives
     * "12300" and 500.0 gives "00500".
     */
    private val digitFormat = DecimalFormat("00000")

    private var datum = "WE"
    private val geoCalc = UtmMgrsConverter()
    /**
     * Reused output of geoCalc.transformLatLonToSpec: index 0 holds the easting, index 1 the
     * northing.
     */
    private val latLonBuffer = DoubleArray(2)
    private val formatter = MgrsFormatter()

    init {
        // The inverse of the second argument is about 298.26, inside the accepted 250–350 range,
        // so datum stays "WE"; validateAndSetDatum is called only here.
        validateAndSetDatum(6378137.0, 0.0033528128981864433, datum)
    }

    /**
     * Parses an MGRS string into component parts.
     * @return `null` if the string could not be parsed.
     */
    private fun parseComponents(s: String): MgrsParts? {
        // Holds the ALPHABET indices of the band, column and row letters, in that order.
        val alpha = IntArray(3)
        var index = 0

        // clean up leading spaces
        while (index < s.length && s[index] == ' ') {
            index++
        }

        // get the zone number
        var start = index
        while (index < s.length && Character.isDigit(s[index])) {
            index++
        }

        var error: Long
        val zone: Int
        // A one- or two-digit zone must lie in 1..60, and a missing zone sets error bit 4. No
        // spaces are skipped between parts, so callers must pass a compact string.
        if (index - start <= 2) {
            if (index - start > 0) {
                val substring = s.substring(start, index)
                zone = substring.toInt()
                error = if (zone in 1..60) 0L else 4L
            } else {
                zone = 0
                error = 4L
            }
        } else {
            zone = 0
            error = 0L
        }

        // next the 100km alpha id
        start = index
        while (index < s.length && Character.isLetter(s[index])) {
            index++
        }

        if (index - start == 3) {
            alpha[0] = ALPHABET.indexOf(s[start].uppercaseChar())
            if (alpha[0] == 'I'.code - 'A'.code || alpha[0] == 'O'.code - 'A'.code) {
                error = error or 4
            }
            alpha[1] = ALPHABET.indexOf(s[start + 1].uppercaseChar())
            if (alpha[1] == 'I'.code - 'A'.code || alpha[1] == 'O'.code - 'A'.code) {
                error = error or 4
            }
            alpha[2] = ALPHABET.indexOf(s[start + 2].uppercaseChar())
            if (alpha[2] == 'I'.code - 'A'.code || alpha[2] == 'O'.code - 'A'.code) {
                error = error or 4
            }
        } else {
            error = error or 4
        }

        // now the numeric location
        start = index
        while (index < s.length && Character.isDigit(s[index])) {
            index++
        }

        // check for too many or an odd number of digits
        val digitCount = index - start
        var precision = 0
        val easting: Long
        val northing: Long
        if (digitCount > 10 || digitCount % 2 != 0) {
            error = error or 4
            easting = 0
            northing = 0
        } else {
            // The digits split evenly into easting and northing, each scaled to metres within the
            // 100 km square. For example, "123456" gives precision 3, 123 × 100 = 12300 and 456 ×
            // 100 = 45600. No digits gives 0 and 0.
            precision = digitCount / 2
            if (precision > 0) {
                var sIdx = start
                val len = precision
                var eVal = s.substring(sIdx, sIdx + len).toInt().toLong()
                sIdx += len
                var nVal = s.substring(sIdx, sIdx + len).toInt().toLong()
                val mult = 10.0.pow(5 - len).toLong()
                eVal *= mult
                nVal *= mult
                easting = eVal
                northing = nVal
            } else {
                easting = 0
                northing = 0
            }
        }

        return if (error == 0L) {
            MgrsParts(zone, alpha[0], alpha[1], alpha[2], easting.toDouble(), northing.toDouble(), precision)
        } else {
            null
        }
    }

    /**
     * zoneMod maps zones 6, 12, … to 6 rather than 0. Zones 1 and 4 allow columns A–H (indices
     * 0–7), 2 and 5 allow J–R (9–17), and 3 and 6 allow S–Z (18–25). eastingOffset is later
     * subtracted from the row northing: 500 km for even zones and 0 for odd ones while datum is
     * "WE".
     */
    private fun setZoneParams(zone: Long) {
        val zoneMod = (zone % 6).let { if (it == 0L) 6L else it }
        var truncatedDatum = 1L
        if (datum == "CC" || datum == "CD" || datum == "BR" || datum == "BN") {
            truncatedDatum = 0L
        }

        if (zoneMod == 1L || zoneMod == 4L) {
            columnMin = 0
            columnMax = 7
        } else if (zoneMod == 2L || zoneMod == 5L) {
            columnMin = 9
            columnMax = 17
        } else if (zoneMod == 3L || zoneMod == 6L) {
            columnMin = 18
            columnMax = 25
        }

        if (truncatedDatum == 1L) {
            eastingOffset = if (zoneMod % 2 == 0L) {
                500000.0
            } else {
                0.0
            }
        } else {
            eastingOffset = if (zoneMod % 2 == 0L) {
                1500000.0
            } else {
                1000000.0
            }
        }
    }

    private fun setBandParams(band: Int): Long {
        // bands C-H, J-N and P-X; I and O are not used
        val params: DoubleArray = if (band in 2 until 8) {
            bandTable[band - 2]
        } else if (band in 9 until 14) {
            bandTable[band - 3]
        } else if (band in 15 until 24) {
            bandTable[band - 4]
        } else {
            return 1L shl 2
        }
        minNorthing = params[1]
        northingOffset = params[4]

        return 0L
    }

    /**
     * Converts the given MGRS string to lat/lon, written into [resultLatLon].
     */
    private fun toLatLon(mgrs: String?, resultLatLon: DoubleArray) {
        if (mgrs == null) {
            throw IllegalArgumentException("mgrs string may not be null!")
        }
        val m = mgrs.uppercase(Locale.ROOT)
        val matcher = pattern.matcher(m)

        if (!matcher.matches() || matcher.groupCount() < 5) {
            throw IllegalArgumentException("not a valid mgrs string: $m")
        }

        val zoneA = matcher.group(1)
        val bandA = matcher.group(2)
        val colA = matcher.group(3)
        val rowA = matcher.group(4)
        val eastingA = matcher.group(5)
        val northingA = if (matcher.groupCount() > 5) matcher.group(6) else null

        // The rebuilt string has no spaces, because parseComponents does not skip them between
        // letters and digits.
        val sb = StringBuilder(zoneA)
            .append(bandA)
            .append(colA)
            .append(rowA)

        // Both values are scaled to five digits, so "123 456" becomes 12300 and 45600.
        val en = parseEastingNorthing(eastingA!!, northingA)
            ?: throw IllegalArgumentException("not a valid mgrs string: $m")
        // digits is the length of one coordinate: the easting run alone, or half of a single
        // combined run. For example, "4QFJ 123 678" gives [123, 678], digits 3, scale 100 and
        // enString "4QFJ1230067800". With more than five digits per coordinate the scale stays 1,
        // the combined digits exceed ten and parseComponents rejects the string.
        val digits = if (northingA != null) eastingA.trim().length else eastingA.trim().length / 2
        val scale = 10.0.pow((5 - digits).coerceAtLeast(0))

        val enString = sb
            .append(digitFormat.format(en[0] * scale))
            .append(digitFormat.format(en[1] * scale))
            .toString()

        val eastNorth = toEastingNorthing(enString)
            ?: throw IllegalArgumentException("not a valid mgrs string: $m")

        // Hands the "zone band easting northing" text and the caller's array to geoCalc.parseUtm;
        // nothing is returned here.
        geoCalc.parseUtm(eastNorth, resultLatLon)
    }

    /**
     * Returns 0 on success, bit 16 when a is not positive, and bit 32 when e is zero or 1/e lies
     * outside 250–350; datum changes only on success.
     */
    private fun validateAndSetDatum(a: Double, e: Double, thisDatum: String): Long {
        if (a <= 0.0) {
            return 1L shl 4
        } else if (e == 0.0) {
            return 1L shl 5
        } else {
            val inverseFlattening = 1 / e
            if (inverseFlattening < 250 || inverseFlattening > 350) {
                return 1L shl 5
            } else {
                datum = thisDatum
            }
        }
        return 0L
    }

    /**
     * Converts a lat/lon pair to an MGRS string.
     */
    override fun format(lat: Double, lon: Double): String {
        // geoCalc fixes the zone, band and projection, and latLonBuffer receives the easting and
        // northing that the shared formatter turns into text using its current separator.
        geoCalc.checkRange(lat, lon)
        val zone = geoCalc.zoneNumberFor(lon, lat) // zone number for mgrs purposes
        val south = lat < 0
        val band = geoCalc.latBandFor(lat)
        val spec = geoCalc.utmSpec(zone, south)
        geoCalc.transformLatLonToSpec(spec, lon, lat, latLonBuffer)
        val easting = latLonBuffer[0]
        val northing = latLonBuffer[1]
        formatter.set(zone, band, easting, northing)
        return formatter.toString()
    }

    /**
     * Parse an easting and northing into a [DoubleArray] with 0. being
     * the easting and 1. the northing. Without a [northingA] the digits of [num0]
     * are split into two halves.
     * @return `null` on input error.
     */
    fun parseEastingNorthing(num0: String, northingA: String?): DoubleArray? {
        // For a single run, the trimmed length must be even and nonzero, and the run is split in
        // half, e.g. "123678" gives [123.0, 678.0]; a non-number is logged and yields null.
        if (northingA == null) {
            var el = num0.trim().length
            if (el == 0 || el % 2 != 0) return null
            val length = el
            el = el shr 1
            val es = num0.substring(0, el)
            val ns = num0.substring(el, length)
            try {
                return doubleArrayOf(es.toDouble(), ns.toDouble())
            } catch (nfe: NumberFormatException) {
                Logger.logException(nfe)
                return null
            }
        }

        val es = num0.trim()
        val ns = northingA.trim()
        val el = es.length
        val nl = ns.length
        // Two runs must be non-empty and of equal length; the values are not scaled here, because
        // toLatLon does that.
        if (el == 0 || nl == 0 || (el + nl) % 2 != 0 || el != nl) return null
        return doubleArrayOf(es.toDouble(), ns.toDouble())
    }

    /**
     * Convert a Mgrs string to a "zone band easting northing" String.
     * @return `null` on error.
     */
    fun toEastingNorthing(mgrsString: String): String? {
        var eastingResult: Double
        var northingResult: Double

        val mgrsParts = parseComponents(mgrsString)
        if (mgrsParts != null) {
            setZoneParams(mgrsParts.getZone().toLong())
            // Columns outside the zone's set and rows past V (index 21) are rejected.
            if (mgrsParts.getColumn() < columnMin || mgrsParts.getColumn() > columnMax) {
                return null
            } else if (mgrsParts.getRow() > 21) {
                return null
            }

            // Row and column indices skip I (8) and O (14), so a letter past either one is pulled
            // back by 100 km. Example "4QFJ1230067800": zone 4 gives columns 0–7 and an offset of
            // 500 km. F (5) gives an easting of 600000, and J (9) gives 900000 − 100000 = 800000.
            var estCorr: Double = mgrsParts.getRow() * 100000.0
            eastingResult = (mgrsParts.getColumn() - columnMin + 1) * 100000.0
            if (columnMin == 9L && mgrsParts.getColumn() > 14) {
                eastingResult -= 100000.0
            }
            if (mgrsParts.getRow() > 14) {
                estCorr -= 100000.0
            }
            if (mgrsParts.getRow() > 8) {
                estCorr -= 100000.0
            }
            // Row letters repeat every 2000 km, so estCorr is kept below that before the band is
            // applied.
            if (estCorr >= 2000000.0) estCorr -= 2000000.0
            if (setBandParams(mgrsParts.getBand()) != 0L) {
                return null
            }
            // Continuing the example, 800000 − 500000 = 300000. Q adds an offset of 0, and 300000
            // is below Q's minimum of 1700000, so one more cycle gives 2300000. Adding the digits
            // yields "4 Q 612300.0 2367800.0".
            estCorr -= eastingOffset
            if (estCorr < 0.0) estCorr = estCorr + 2000000.0
            estCorr += northingOffset
            northingResult = estCorr
            if (northingResult < minNorthing) northingResult = northingResult + 2000000.0

            eastingResult += mgrsParts.getEasting()
            northingResult += mgrsParts.getNorthing()
        } else {
            return null
        }

        return try {
            StringBuilder(32)
                .append(mgrsParts.getZone())
                .append(' ')
                .append(ALPHABET[mgrsParts.getBand()])
                .append(' ')
                .append(eastingResult)
                .append(' ')
                .append(northingResult)
                .toString()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Changes only the text produced by format; parsing accepts nothing but spaces between parts.
     */
    fun setSeparator(sep: String) {
        formatter.separator = sep
    }

    /**
     * Throws IllegalArgumentException for null, for a string the regex rejects, or for one
     * toEastingNorthing cannot convert.
     */
    fun parseCoordinate(coordinate: String, latLon: DoubleArray) {
        toLatLon(coordinate, latLon)
    }

    /**
     * Tests if [mgrs] is a valid MGRS string and sets the state accordingly.
     * @return `true` if [mgrs] is valid.
     */
    fun isValidMgrs(mgrs: String?): Boolean {
        // Checks only the superclass rule, the regex and the digit split, recording the last two
        // outcomes with setState. Zone range and grid letters are not checked, so a string that
        // passes can still make parseCoordinate throw.
        if (!super.validate(mgrs)) return false

        val m = pattern.matcher(mgrs!!)
        if (!m.matches() || m.groupCount() < 5) {
            // A format failure is VALUE_OTHER ("invalid value"); 0 means valid.
            setState(VALUE_OTHER)

            return false
        } else {
            val eastingA = m.group(5)
            val northingA = if (m.groupCount() > 5) m.group(6) else null
            if (parseEastingNorthing(eastingA!!, northingA) == null) {
                setState(VALUE_OTHER)
                return false
            } else setState(VALUE_OK)
        }
        return true
    }
}
