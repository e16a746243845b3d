/*
 * Turns raw measurements (meters, square meters, meters per second, degrees, milliseconds, bytes,
 * bits) into Measurement objects that pair a MeasureUnit with display text, following a
 * process-wide unit system. The unitSystem setter keeps defaultOptions in step. formatDistance,
 * formatArea and formatDistanceDetailed copy defaultOptions into the single sharedOptions instance
 * when no options are given, and formatDistanceWith overwrites that same instance. When a reuse
 * Measurement is passed, most methods fill it and return it; otherwise they create a new one. The
 * DecimalFormat instances, timeFormat and sharedDate are single shared objects used by every call.
 */
package app.geo

import android.content.Context
import app.geo.Measurement.MeasureUnit
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.math.pow

object UnitFormatter {
    // 1 = metric, 2 = imperial, 3 = nautical
    var unitSystem: Int = 1
        set(value) {
            // Only the three system codes are accepted; any other value throws before
            // defaultOptions or the field is changed.
            if (value != 1 && value != 2 && value != 3) {
                throw IllegalArgumentException("Given type is not supported!")
            }
            // Keeps defaultOptions in step, so calls made without FormatOptions pick units for the
            // current system.
            defaultOptions.type = value
            field = value
        }
    // 10 = degrees, 11 = NATO mils
    var compassUnit: Int = 10
        set(value) {
            // Only the degree code and the mils code are accepted; anything else throws and the
            // previous unit stays.
            if (value != 10 && value != 11) {
                throw IllegalArgumentException("Given compass unit is not supported!")
            }
            field = value
        }
    /**
     * These DecimalFormat patterns use the default locale's separators and DecimalFormat's default
     * half-even rounding, so 2.5 formats as "2" with "#0".
     */
    private val intFormat = DecimalFormat("#0")
    private val oneDecimalFormat = DecimalFormat("#0.0")
    private val roundFormat = DecimalFormat("###")
    private val roundOneDecimalFormat = DecimalFormat("###.#")
    private val twoDecimalRoundFormat = DecimalFormat("##0.##")
    private val fixedTwoDecimalFormat = DecimalFormat("##0.00")
    private val wholeFormat = DecimalFormat("##0")
    private val wholeZeroPadFormat = DecimalFormat("###0")
    private val twoDigitFormat = DecimalFormat("00")
    private val hourFormat = intFormat
    private val defaultOptions = FormatOptions(1)
    private val sharedOptions = FormatOptions(1)
    private val compassPoints = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
    private val timeFormat = SimpleDateFormat("HH:mm")
    private val sharedDate = Date()

    /**
     * Values above 360 are reduced modulo 360. Negative values get enough whole turns added, e.g.
     * -30 gives full = 1 and -30 + 360 = 330. Exactly 360, and 0 to 360, come back unchanged.
     */
    private fun normalizeDegrees(degrees: Float): Float {
        if (degrees > 360) {
            return degrees % 360
        }
        if (degrees < 0) {
            val num = -degrees
            val full = (num.toInt() / 360) + 1
            return degrees + (360 * full)
        }
        return degrees
    }

    /**
     * decimals selects "%7.2f" over "%7.0f". The width of 7 pads short results with spaces, which
     * trim() then removes, and String.format uses the default locale.
     */
    private fun formatNumber(value: Double, decimals: Boolean): String {
        // Rounds to two decimals before padding and trimming, e.g. 1.4567 becomes 145.67 / 100 =
        // 1.46.
        val rounded = Math.round(value * 100) / 100.0
        val formatted = if (!decimals) {
            String.format("%7.0f", rounded)
        } else {
            String.format("%7.2f", rounded)
        }
        return formatted.trim()
    }

    /**
     * Imperial picks feet below one mile (1609.344 m) and miles from there on. Nautical always
     * picks nautical miles. Every other code is treated as metric: meters below 1000 and
     * kilometers from 1000.
     */
    private fun pickDistanceUnit(meters: Double, type: Int): MeasureUnit = when {
        type == 2 -> if (meters / 1609.344 < 1.0) MeasureUnit.FOOT else MeasureUnit.MILE
        type != 3 -> if (meters < 1000.0) MeasureUnit.M else MeasureUnit.KM
        else -> MeasureUnit.NAUTICAL_MILE
    }

    /**
     * Imperial uses square feet below one acre (4046.8564224 m²), square miles above 2589988 m²,
     * and acres in between. All other codes, nautical included, choose between square meters and
     * square kilometers at 1,000,000 m², so hectares are only used when a caller sets that unit.
     */
    private fun pickAreaUnit(square: Double, type: Int): MeasureUnit = when {
        type == 2 -> if (square < 4046.8564224) MeasureUnit.AREA_SQUAREFOOT else if (square > 2589988.0) MeasureUnit.AREA_SQUAREMILE else MeasureUnit.AREA_ACRE
        square < 1000000.0 -> MeasureUnit.AREA_QM
        else -> MeasureUnit.AREA_QKM
    }

    /**
     * Splits millis into days, hours, minutes and seconds, then keeps only the two largest
     * non-zero-led fields. For example 90061000 ms is 1 day, 1 h, 1 min, 1 s and becomes "01:01"
     * as DD_HH, dropping minutes and seconds.
     */
    fun formatDuration(millis: Long, out: Measurement?): Measurement {
        val result = out ?: Measurement()
        val day = (millis / 86400000).toInt()
        val restOfDay = millis - 86400000L * day
        val hour = (restOfDay / 3600000).toInt()
        val restOfHour = restOfDay - 3600000 * hour
        val minute = (restOfHour / 60000).toInt()
        val second = ((restOfHour - 60000 * minute) / 1000).toInt()

        val (text, unit) = when {
            day > 0 -> "${twoDigitFormat.format(day)}:${twoDigitFormat.format(hour)}" to MeasureUnit.TIME_DURATION_DD_HH
            hour > 0 -> "${twoDigitFormat.format(hour)}:${twoDigitFormat.format(minute)}" to MeasureUnit.TIME_DURATION_HH_MM
            else -> "${twoDigitFormat.format(minute)}:${twoDigitFormat.format(second)}" to MeasureUnit.TIME_DURATION_MM_SS
        }

        result.setUnitAndValue(unit, text)
        return result
    }

    /**
     * Maps a unit to its system code (2 imperial, 3 nautical, 1 for everything else); the
     * FormatOptions(unit) constructor uses it to derive a type.
     */
    fun unitCategory(unit: MeasureUnit): Int = when (unit) {
        MeasureUnit.FOOT,
        MeasureUnit.YARD,
        MeasureUnit.MILE,
        MeasureUnit.MPH,
        MeasureUnit.AREA_SQUAREFOOT,
        MeasureUnit.AREA_ACRE,
        MeasureUnit.AREA_SQUAREMILE -> 2
        MeasureUnit.NAUTICAL_MILE,
        MeasureUnit.KNOTS,
        MeasureUnit.MILS_NAUTICAL -> 3
        else -> 1
    }

    fun formatAcceleration(value: Float, reuse: Measurement?): Measurement {
        val measurement = reuse ?: Measurement()
        val unit = MeasureUnit.ACCELERATIONS
        // Always two fixed decimals, e.g. 9.8 becomes "9.80".
        val formatted = fixedTwoDecimalFormat.format(value.toDouble())
        return measurement.setUnitAndValue(unit, formatted)
    }

    fun formatPlusMinus(value: Float, reuse: Measurement?): Measurement {
        val measurement = reuse ?: Measurement()
        val text = StringBuilder()
        // The ± sign comes first; the rounded whole value is appended after it.
        text.append(Typography.plusMinus)

        return if (unitSystem == 2) {
            // Imperial converts meters to feet, e.g. 10 m is 32.81 ft and becomes "±33".
            measurement.setUnitAndValue(MeasureUnit.FOOT, text.append(roundFormat.format(value / 0.3048)).toString())
        } else {
            Measurement(MeasureUnit.M, text.append(roundFormat.format(value)).toString())
        }
    }

    fun formatMeters(meters: Double, reuse: Measurement?): Measurement {
        var result = reuse ?: Measurement()

        when {
            // Nautical also shows feet here, so only the metric system keeps meters.
            unitSystem == 2 || unitSystem == 3 -> {
                result = result.setUnitAndValue(MeasureUnit.FOOT, roundFormat.format(meters / 0.3048))
            }
            else -> result = result.setUnitAndValue(MeasureUnit.M, roundFormat.format(meters))
        }

        return result
    }

    fun formatAngle(degrees: Float, reuse: Measurement?, unitType: Int = -1): Measurement {
        // A unitType of -1 means "use the global compassUnit".
        val type = if (unitType == -1) compassUnit else unitType
        val measurement = reuse ?: Measurement()
        val normalized = normalizeDegrees(degrees)

        return when (type) {
            // 6400 mils per 360 degrees gives 17.78 per degree, so 90° becomes "1600".
            11 -> measurement.setUnitAndValue(MeasureUnit.MILS_NATO_6400, wholeZeroPadFormat.format(normalized * 17.77777777777778))
            else -> measurement.setUnitAndValue(MeasureUnit.DEGREES, wholeFormat.format(normalized))
        }
    }

    fun toCompassPoint(degrees: Float): String {
        val normalized = MathUtils.INSTANCE.wrapFloatDegrees(degrees, 360)
        // Each point covers a 22.5° sector centred on its heading. For example 45° gives
        // ceil(33.75 / 22.5) = 2, which is "NE", and 350° gives 16, which is outside the array and
        // so becomes "N", as does any index of 0 or below.
        val index = ceil((normalized - 11.25) / 22.5F).toInt()
        return if (index <= 0 || index >= compassPoints.size) "N" else compassPoints[index]
    }

    /**
     * Whole degrees only, after the same normalization as formatAngle.
     */
    fun formatDegrees(degrees: Float): String = wholeFormat.format(normalizeDegrees(degrees).toDouble())

    fun formatBytes(bytes: Long, reuse: Measurement = Measurement()): Measurement {
        var value = bytes
        var depth = 0

        // Counts how many times the value can be divided by 1024 (at most six) before it drops
        // below 1024; depth then selects the unit.
        while (depth < 6) {
            if (value < 1024) break
            value /= 1024
            depth++
        }

        val (unit, text) = when {
            // Below 1024, and for negative input, the raw byte count is shown without formatting.
            depth == 0 -> MeasureUnit.BYTES to value.toString()
            depth == 1 -> {
                // Kilobytes are shown without decimals, e.g. 2048 bytes becomes "2".
                reuse.setUnitAndValue(MeasureUnit.KILOBYTES, formatNumber(bytes / 1024.0, false))
                return reuse
            }
            else -> when (depth) {
                // Divides the original byte count rather than the truncated loop value, so
                // decimals survive. For example 5,000,000 bytes reaches depth 2 and gives 5000000
                // / 1048576 = "4.77" megabytes.
                2 -> MeasureUnit.MEGABYTES to formatNumber(bytes / 1024.0.pow(depth.toDouble()), true)
                3 -> MeasureUnit.GIGABYTES to formatNumber(bytes / 1024.0.pow(depth.toDouble()), true)
                4 -> MeasureUnit.TERABYTES to formatNumber(bytes / 1024.0.pow(depth.toDouble()), true)
                else -> MeasureUnit.PETABYTES to formatNumber(bytes / 1024.0.pow(depth.toDouble()), true)
            }
        }

        reuse.setUnitAndValue(unit, text)
        return reuse
    }

    /**
     * Builds a fresh Measurement and lets formatWithValue render it with the context.
     */
    fun formatByteSize(ctx: Context, bytes: Long): String = formatBytes(bytes).formatWithValue(ctx)

    fun formatFileSize(ctx: Context, f: File): String = formatByteSize(ctx, f.length())

    fun formatBitrate(bits: Double, reuse: Measurement?): Measurement {
        val measurement = reuse ?: Measurement()
        // Each factor of 1000 adds one to log10 / 3. For example 2,500,000 bits has log10 6.4,
        // giving group 2, so the result is "2.5" MBPS. Values from 1 up to below 1000 stay in BPS.
        val (unit, divisor) = when ((Math.log10(bits) / 3).toInt()) {
            0 -> MeasureUnit.BPS to 1.0
            1 -> MeasureUnit.KBPS to 1000.0
            2 -> MeasureUnit.MBPS to 1000.0.pow(2.0)
            else -> MeasureUnit.GBPS to 1000.0.pow(3.0)
        }

        val formatted = oneDecimalFormat.format(bits / divisor)
        measurement.setUnitAndValue(unit, formatted)
        return measurement
    }

    fun formatDistance(distance: Double, options: FormatOptions?, reuse: Measurement?): Measurement {
        // Without options, sharedOptions is reset from defaultOptions, so its unit is null again
        // and gets picked anew.
        val opts = options ?: sharedOptions.copyFrom(defaultOptions)
        val result = reuse ?: Measurement()

        // The picked unit is written back into opts, so a caller's own FormatOptions keeps that
        // unit for later calls; formatDistanceDetailed relies on this.
        if (opts.unit == null) {
            opts.unit = pickDistanceUnit(distance, opts.type)
        }

        return when (opts.type) {
            // Imperial honours FOOT and YARD; any other unit, including a metric one, is shown in
            // miles.
            2 -> {
                when (opts.unit) {
                    MeasureUnit.FOOT -> result.setUnitAndValue(MeasureUnit.FOOT, twoDecimalRoundFormat.format(distance / 0.3048))
                    MeasureUnit.YARD -> result.setUnitAndValue(MeasureUnit.YARD, twoDecimalRoundFormat.format(distance / 0.914398416))
                    else -> result.setUnitAndValue(MeasureUnit.MILE, (if (opts.precise) twoDecimalRoundFormat else fixedTwoDecimalFormat).format(distance / 1609.344))
                }
            }
            3 -> {
                // Multiplying by 1/1852 converts meters to nautical miles; the preset unit is
                // ignored for this system.
                result.setUnitAndValue(MeasureUnit.NAUTICAL_MILE, (if (opts.precise) twoDecimalRoundFormat else fixedTwoDecimalFormat).format(distance * 5.399568034557236E-4))
            }
            else -> {
                // Metric shows kilometers only when the unit is KM; any other unit is shown as
                // whole meters, e.g. 1234 m with KM gives "1.23".
                if (opts.unit == MeasureUnit.KM) {
                    result.setUnitAndValue(MeasureUnit.KM, (if (opts.precise) twoDecimalRoundFormat else fixedTwoDecimalFormat).format(distance / 1000.0))
                } else {
                    result.setUnitAndValue(MeasureUnit.M, roundFormat.format(distance))
                }
            }
        }
    }

    fun formatArea(areaSquare: Double, options: FormatOptions?, unitValue: Measurement): Measurement {
        val opts = options ?: sharedOptions.copyFrom(defaultOptions)
        val result: Measurement
        var unit: MeasureUnit

        // As in formatDistance, an automatically picked unit is stored into the given options.
        if (opts.unit == null) {
            opts.unit = pickAreaUnit(areaSquare, opts.type)
        }

        unit = opts.unit!!
        if (opts.type == 2) {
            // Only imperial area units survive here; any other unit falls back to square miles.
            unit = when (unit) {
                MeasureUnit.AREA_SQUAREFOOT -> MeasureUnit.AREA_SQUAREFOOT
                MeasureUnit.AREA_ACRE -> MeasureUnit.AREA_ACRE
                else -> MeasureUnit.AREA_SQUAREMILE
            }

            // The divisor is the unit's size in square meters, e.g. 10000 m² / 4046.86 gives
            // "2.47" acres.
            result = unitValue.setUnitAndValue(unit, twoDecimalRoundFormat.format(areaSquare / when (unit) {
                MeasureUnit.AREA_SQUAREFOOT -> 0.09290304
                MeasureUnit.AREA_ACRE -> 4046.8564224
                else -> 2589988.0
            }))
        } else {
            // Only hectares, square kilometers or square meters are possible; any other unit falls
            // back to square meters.
            unit = when (unit) {
                MeasureUnit.AREA_HECTAR -> MeasureUnit.AREA_HECTAR
                MeasureUnit.AREA_QKM -> MeasureUnit.AREA_QKM
                else -> MeasureUnit.AREA_QM
            }

            result = unitValue.setUnitAndValue(unit, twoDecimalRoundFormat.format(when (unit) {
                MeasureUnit.AREA_HECTAR -> areaSquare / 10000.0
                MeasureUnit.AREA_QKM -> areaSquare / 1000000.0
                else -> areaSquare
            }))
        }

        return result
    }

    fun formatDistanceDetailed(distance: Double, options: FormatOptions?, reuse: Measurement?): Measurement {
        val opts = options ?: sharedOptions.copyFrom(defaultOptions)
        val result = reuse ?: Measurement()

        // Must run first: besides filling result, it stores the chosen unit in opts, and that
        // stored unit is checked below.
        formatDistance(distance, opts, result)
        if (opts.type == 1) {
            val unit = opts.unit

            if (unit == MeasureUnit.M && !opts.precise) {
                // Non-precise metric meters get one optional decimal instead of whole meters, e.g.
                // 12.34 becomes "12.3".
                result.setUnitAndValue(MeasureUnit.M, roundOneDecimalFormat.format(distance))
            }
        }

        return result
    }

    fun toCurrentSpeed(speed: Double): Double {
        // Speed arrives in meters per second. The factors are 3.6 for km/h, 3600 / 1609.344 for
        // mph and 3600 / 1852 for knots, so 10 m/s gives 36, 22.4 or 19.4.
        var multiplier = 3.6F.toDouble()

        when (unitSystem) {
            2 -> multiplier = 2.236936292054402
            3 -> multiplier = 1.9438444924406046
        }

        return speed * multiplier
    }

    fun formatSpeed(speed: Double, reuse: Measurement?): Measurement = formatSpeedFull(speed, whole = false, roundToTenth = false, reuse)

    fun formatSpeedWith(speed: Double, whole: Boolean, reuse: Measurement?): Measurement = formatSpeedFull(speed, whole, roundToTenth = false, reuse)

    fun formatSpeedFull(speed: Double, whole: Boolean, roundToTenth: Boolean, reuse: Measurement?): Measurement {
        val measurement = reuse ?: Measurement()
        val currentSpeed = toCurrentSpeed(speed)
        val unit = when (unitSystem) {
            2 -> MeasureUnit.MPH
            3 -> MeasureUnit.KNOTS
            else -> MeasureUnit.KMH
        }

        val value = if (!roundToTenth) {
            currentSpeed
        } else {
            // Rounds to one decimal first so the format below does not round a second time in a
            // different way.
            Math.round(currentSpeed * 10) / 10.0
        }

        // whole shows an integer ("#0"); otherwise one fixed decimal is shown ("#0.0").
        val formatted = (if (whole) intFormat else oneDecimalFormat).format(value)
        return measurement.setUnitAndValue(unit, formatted)
    }

    fun formatTimeOfDay(timeMillis: Long, reuse: Measurement?): Measurement {
        val measurement = reuse ?: Measurement()
        // Reuses one Date and the one "HH:mm" formatter, which uses the default time zone, so each
        // call overwrites sharedDate.
        sharedDate.time = timeMillis
        val unit = MeasureUnit.TIME_MOMENT_HH_MM
        val value = timeFormat.format(sharedDate)
        measurement.setUnitAndValue(unit, value)
        return measurement
    }

    fun formatElapsed(elapsedMillis: Long, reuse: Measurement?): Measurement {
        val measurement = reuse ?: Measurement()
        // Sub-second remainders are dropped. For example 3725000 ms is 3725 s, which is 1 h, 2
        // min, 5 s, giving "1:02:05".
        val totalSeconds = elapsedMillis / 1000
        val hours = (totalSeconds / 3600).toInt()
        val minutes = (totalSeconds - hours * 3600) / 60
        val seconds = totalSeconds - hours * 3600 - minutes * 60

        val builder = StringBuilder()
        // The hour field appears only when non-zero and is not zero-padded; otherwise the result
        // is "mm:ss", e.g. "02:05".
        if (hours > 0) {
            builder.append(hourFormat.format(hours))
            builder.append(":")
        }

        builder.append(twoDigitFormat.format(minutes))
        builder.append(":")
        builder.append(twoDigitFormat.format(seconds))

        val unit = if (hours > 0) MeasureUnit.TIME_DURATION_HH_MM_SS else MeasureUnit.TIME_DURATION_MM_SS
        measurement.setUnitAndValue(unit, builder.toString())
        return measurement
    }

    /**
     * Same split as formatElapsed, but as plain text. For example 3725000 ms gives "1h 2m 5s", and
     * 3605000 ms gives "1h 5s" because zero minutes are left out.
     */
    fun formatSeconds(elapsedMillis: Long): String {
        val totalSeconds = elapsedMillis / 1000
        val hours = (totalSeconds / 3600).toInt()
        val minutes = (totalSeconds - hours * 3600) / 60
        val seconds = totalSeconds - hours * 3600 - minutes * 60

        val builder = StringBuilder()
        if (hours > 0) {
            builder.append(hours)
            builder.append("h ")
        }

        // Seconds are always printed, so values under one second give "0s".
        if (minutes > 0) {
            builder.append(minutes)
            builder.append("m ")
        }

        builder.append(seconds)
        builder.append("s")
        return builder.toString()
    }

    /**
     * Chooses the unit up front and overwrites the shared sharedOptions instance, which
     * formatDistance also uses when it is called without options.
     */
    fun formatDistanceWith(meters: Double, precise: Boolean, reuse: Measurement?): Measurement {
        val unit = pickDistanceUnit(meters, unitSystem)
        val opts = sharedOptions
        opts.unit = unit
        opts.type = unitSystem
        opts.precise = precise
        return formatDistance(meters, opts, reuse)
    }

    fun formatDistanceDefault(meters: Double, reuse: Measurement?): Measurement = formatDistanceWith(meters, precise = false, reuse)

    /**
     * type uses the same codes as unitSystem. A null unit tells formatDistance and formatArea to
     * pick one and store it here.
     */
    class FormatOptions private constructor(var type: Int, var unit: MeasureUnit?) {
        var precise = false

        constructor(type: Int) : this(type, null) {
        }

        // Derives the system code from the unit, e.g. KNOTS gives type 3.
        constructor(unit: MeasureUnit) : this(unitCategory(unit), unit) {
        }

        // Copies all three fields and returns this, so it can be chained as
        // sharedOptions.copyFrom(defaultOptions).
        fun copyFrom(other: FormatOptions): FormatOptions {
            type = other.type
            unit = other.unit
            precise = other.precise
            return this
        }

        override fun toString(): String {
            val builder = StringBuilder()
            // A type of -1 leaves out the system name, and a null unit appends "null".
            if (type != -1) {
                builder.append(when (type) {
                    2 -> "Imperial"
                    3 -> "Nautical"
                    else -> "Metric"
                })
                builder.append(" ")
            }

            builder.append(unit)
            return builder.toString()
        }
    }
}
