package app.geo

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs

/**
 * DMS / decimal lat-lon helper (degrees, minutes, seconds, and +/- variants).
 * 
 * Provides utilities for converting angles between decimal degrees and
 * formatted DMS strings, parsing user input in multiple forms, and producing
 * formatted output for display.
 */
class DmsAngle : InputValidator {
    /** Preferred formatting styles for DMS / degree output. */
    enum class DmsStyle {
        DEGMINSEC,
        DEGMIN,
        DEGMINSEC_STEADY_LENGTH,
    }

    // Fixed number formatters for consistent string output.
    companion object DmsParser {
        // Formatters for different textual representations.
        private val DECIMAL_4 = DecimalFormat("##.0000")
        private val DEGREES = DecimalFormat("###")
        private val MINUTES_INT = DecimalFormat("00.###")
        private val MINUTES_DECIMAL = DecimalFormat("0.000")
        private val SECONDS_ONE = DecimalFormat("0.#")
        private val SECONDS_TWO = DecimalFormat("00.00")

        /**
         * Parse a DMS string into a {@link DmsAngle}.
         *
         * Accepts degree/min/sec separated by non-numeric characters and
         * recognizes W/S markers to make angle signed.
         *
         * Common accepted forms:
         * - "N45 32 30.5"
         * - "45 32 30.5N" or "45 30 W"
         * - Multiple separators between numbers (non-numeric tokens ignored)
         *
         * Parsing rules:
         * - Comma is accepted as decimal separator ("30,5" -> 30.5)
         * - If no W/S marker is present, the value is assumed NORTH/POSITIVE (sign=+1).
         * - The first three values found are interpreted in order: degrees, minutes, seconds.
         *
         * @param angle textual representation such as "N45 32 30.5".
         * @return a DmsAngle constructed from the parsed components.
         */
        fun parse(angle: String): DmsAngle {
            // Determine sign from W/S marker: W/S -> negative sign
            val lowerAngle = angle.trim().lowercase(Locale.getDefault())
            // Any 'w' or 's' anywhere in the text makes the angle negative, letters in free text
            // included. Both "45 30 W" and "S45 30" give -1.
            var sign = -1
            if (lowerAngle.indexOf('w') == -1 && lowerAngle.indexOf('s') == -1) {
                sign = 1
            }
            Logger.logDebug("sign: $sign tcla: $lowerAngle")

            // Split on any non-numeric, non-token characters to gather components.
            val parts = angle.split("[^0-9,.\\-+]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            var deg = 0
            var min = 0.0
            var sec = 0.0
            var degSet = false
            var minSet = false
            var secSet = false

            for (part in parts) {
                val t = part.trim()
                if (t.isEmpty()) {
                    continue
                }
                if (!degSet) {
                    // Degrees must be a whole number. "45.5" or "45,5" makes toInt throw
                    // NumberFormatException.
                    deg = t.toInt()
                    degSet = true
                } else if (!minSet) {
                    // The comma becomes a dot, so "30,5" parses as 30.5. A token that still isn't
                    // a number throws NumberFormatException.
                    min = t.replace(',', '.').toDouble()
                    minSet = true
                } else if (!secSet) {
                    sec = t.replace(',', '.').toDouble()
                    secSet = true
                }
            }

            // Build the DmsAngle; degrees are signed by the sign variable. Under one degree they carry no sign, so a
            // W/S angle there is built from its signed decimal value.
            if (sign < 0 && deg == 0) return DmsAngle(-(min + sec / 60.0) / 60.0)
            return DmsAngle(sign * deg, min, sec)
        }

        /**
         * Parse a decimal-degree string into a {@link DmsAngle}.
         *
         * Accepts values in plain decimal form (for example "53.53092")
         * and normalizes commas to dots.
         */
        fun parseDecimal(decimal: String): DmsAngle {
            // "53,53092" becomes 53.53092. Text that still isn't a number throws
            // NumberFormatException.
            val normalized = decimal.replace(',', '.').toDouble()
            return DmsAngle(normalized)
        }
    }

    /** Whether component values are kept normalized (for example minutes < 60). */
    private val normalizing: Boolean

    /** Decimal precision used when normalizing values. */
    private val precision: Int

    /** Sign of the angle: 1 or -1. */
    private var sign: Int = 1

    /** Integer degrees. */
    private var degreePart: Int = 0

    /** Minutes component (0..59.999... depending on normalization). */
    private var minutePart: Double = 0.0

    /** Seconds component (0..59.999... depending on normalization). */
    private var secondPart: Double = 0.0

    /** Signed decimal-degree representation of the angle. */
    private var decimal: Double = 0.0

    /**
     * Create a DmsAngle from a signed decimal-degree value.
     *
     * @param decimalDegrees angle in decimal degrees (positive or negative).
     */
    constructor(decimalDegrees: Double) {
        // With these defaults, normalizeParts rounds seconds and minutes to one decimal before
        // carrying.
        normalizing = true // default normalize
        precision = 1 // default precision
        setDecimal(decimalDegrees)
    }

    /**
     * Construct from separate integer degrees, minutes, and seconds.
     * The resulting angle will be signed by `deg` (sign of deg is used).
     *
     * @param deg signed integer degrees (negative for W/S angles).
     * @param min minutes component.
     * @param sec seconds component.
     */
    constructor(deg: Int, min: Double, sec: Double) {
        normalizing = true // default normalize
        precision = 1 // default precision
        setDms(deg, min, sec)
    }

    /** Return the internal integer degree component. */
    fun getDegrees(): Int {
        return degreePart
    }

    /** Return the angle as a signed decimal-degree value. */
    fun getDecimalDegrees(): Double {
        return decimal
    }

    /** Append formatted DMS components to the provided StringBuilder. */
    private fun appendDms(sb: StringBuilder, type: DmsStyle) {
        // The sign is dropped here; formatLatitude and formatLongitude show it as the hemisphere
        // letter. No spaces are inserted, e.g. 45°32'30.5".
        sb.append(DEGREES.format(abs(degreePart)))
        sb.append('°')

        if (type == DmsStyle.DEGMINSEC || type == DmsStyle.DEGMINSEC_STEADY_LENGTH) {
            // "00.###" pads whole minutes to two digits: 5 gives "05". DecimalFormat uses the
            // default locale's symbols, so the decimal mark may be a comma.
            sb.append(MINUTES_INT.format(abs(minutePart.toInt())))
            sb.append('\'')

            // SECONDS_ONE drops a zero fraction (30.0 gives "30", 30.5 gives "30.5"). SECONDS_TWO
            // always prints two integer and two fraction digits (5.0 gives "05.00"), so the output
            // length stays fixed.
            val fmt = if (type == DmsStyle.DEGMINSEC) SECONDS_ONE else SECONDS_TWO
            sb.append(fmt.format(abs(secondPart)))
            sb.append('\"')
        } else if (type == DmsStyle.DEGMIN) {
            // Fractional minutes keep up to three digits: 32.50836 gives "32.508".
            sb.append(MINUTES_DECIMAL.format(abs(minutePart)))
            sb.append("\'") // minutes decimal with tick
        }
    }

    /**
     * Carry seconds >= 60 into minutes and minutes >= 60 into degrees.
     * Values are rounded at `precision` decimal places before the check.
     */
    private fun normalizeParts() {
        if (!normalizing) return

        // Rounding first lets near-60 values carry: seconds of 59.96 round to 60.0, so secondPart
        // becomes 0.0 and minutePart becomes the next whole minute. Only the component fields
        // change; decimal keeps its value.
        val sec = MathUtils.INSTANCE.roundToDecimals(secondPart, precision)
        if (sec >= 60) {
            secondPart = MathUtils.INSTANCE.roundToDecimals(sec % 60, precision)
            minutePart = minutePart.toInt() + (sec / 60).toInt().toDouble()
        }

        // Minutes are rounded to the three decimals DEGMIN shows: 59.9996 carries, 59.97 stays.
        // The carry is added upward, which matches the unsigned degreePart that setDecimal stores.
        val min = MathUtils.INSTANCE.roundToDecimals(minutePart, precision + 2)
        if (min >= 60) {
            minutePart = MathUtils.INSTANCE.roundToDecimals(min % 60, precision)
            degreePart += (min / 60).toInt()
        }
    }

    /** Set internal DMS components and compute decimal-degree value. */
    private fun setDms(deg: Int, min: Double, sec: Double) {
        // A deg of 0 counts as positive. Example: (-45, 32, 30.5) gives -(45 + (32 + 30.5/60)/60)
        // ≈ -45.541806. Parts are stored as given and are not normalized here.
        sign = if (deg >= 0) 1 else -1
        degreePart = deg
        minutePart = min
        secondPart = sec
        // Compute decimal degrees using the current (possibly-unsigned) degree value.
        decimal = sign * (abs(degreePart) + (min + sec / 60.0) / 60.0)
    }

    /**
     * Format minutes according to the requested style.
     */
    fun formatMinutes(type: DmsStyle): String {
        return when (type) {
            // DEGMINSEC shows whole minutes ("05"). Other styles keep up to three fraction digits
            // (32.50836 gives "32.508"). Unlike appendDms, no abs is applied.
            DmsStyle.DEGMINSEC -> MINUTES_INT.format(minutePart.toInt())
            else -> MINUTES_INT.format(minutePart)
        }
    }

    /** Format seconds using a single decimal place. */
    fun formatSeconds(): String {
        // At most one fraction digit is shown; 30.0 prints as "30".
        return SECONDS_ONE.format(secondPart)
    }

    /**
     * Format latitude in a human readable DMS form (returns e.g. "45°32'30.5"S").
     *
     * @param type one of {@link DmsStyle} to control precision of seconds/minutes.
     * @return formatted latitude string with hemisphere suffix.
     */
    fun formatLatitude(type: DmsStyle): String {
        val result = StringBuilder()
        appendDms(result, type)
        // The hemisphere comes from sign alone. A value such as -0.5 has degreePart 0 and still
        // prints S.
        result.append(if (sign < 0) "S" else "N")
        return result.toString()
    }

    /**
     * Format longitude in a human readable DMS form (returns e.g. "11°12'16.8"W").
     *
     * @param type one of {@link DmsStyle} to control precision of seconds/minutes.
     */
    fun formatLongitude(type: DmsStyle): String {
        val result = StringBuilder()
        appendDms(result, type)
        result.append(if (sign < 0) "W" else "E")
        return result.toString()
    }

    /**
     * Set or update this DmsAngle from a decimal-degree value.
     * Updates internal DMS fields and rounds/normalizes shortly after.
     */
    fun setDecimal(decimalDegrees: Double) {
        // Only decimal is rounded to 6 places; the parts below use the unrounded input. Example
        // 45.541806: degreePart 45, minutePart 32.50836, secondPart ≈ 30.5016, which stays below
        // 60 and is left unchanged.
        decimal = MathUtils.INSTANCE.roundToDecimals(decimalDegrees, 6)
        // toInt truncates toward zero (-45.5 gives -45), and abs keeps degreePart unsigned. The
        // sign is held separately, so values between -1 and 0 keep it.
        degreePart = abs(decimalDegrees.toInt())
        sign = if (decimalDegrees >= 0) 1 else -1
        var minfrac = abs(decimalDegrees) - degreePart
        minfrac *= 60.0
        minutePart = minfrac
        secondPart = (minfrac - minfrac.toInt()) * 60.0
        normalizeParts()
    }
}
