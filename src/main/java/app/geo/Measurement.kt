/*
 * Holds a measurement as a unit, an optional custom unit name and the value as text, and turns the
 * unit into display text. The instance methods pass the unit to the companion's unitName, which
 * reads localized string resources from the given Context, except for a few units that use fixed
 * literals. The unit and value can be replaced together through setUnitAndValue, while the custom
 * unit name is fixed at construction. The companion also groups distance and area units by
 * measuring system.
 */
package app.geo

import android.content.Context
import res.StringRes

/**
 * Custom class that holds a measurements value and unit.
 */
class Measurement(unit: MeasureUnit?, private var customUnitName: String?, private var valueText: String?) {

    /**
     * Passes no custom unit name, so a CUSTOM unit made through this constructor formats as an
     * empty string.
     */
    constructor(unit: MeasureUnit? = null, valueText: String? = null) : this(unit, null, valueText) {

    }

    /**
     * Only LONG picks the full-word resources; NORMAL and SHORT differ only for MILS_NATO_6400,
     * and a null style acts like SHORT.
     */
    enum class FormatStyle {
        NORMAL,
        SHORT,
        LONG
    }

    /**
     * All the supported unit.
     */
    enum class MeasureUnit {
        /**
         * meter
         */
        M,
        /**
         * kilometer
         */
        KM,
        /**
         * km/h
         */
        KMH,
        /**
         * degrees
         */
        DEGREES,
        /**
         * mil. Using NATO 6400 system.
         */
        MILS_NATO_6400,
        /**
         * Formatted as a fixed literal in every style, not from a string resource.
         */
        MILS_NAUTICAL,
        /**
         * acceleration in m/s2
         */
        ACCELERATIONS,
        /**
         * International foot
         */
        FOOT,
        /**
         * Miles
         */
        MILE,
        /**
         * yard (Imperial)
         */
        YARD,
        /**
         * mph: miles per hour
         */
        MPH,
        /**
         * knots: nautical miles per hour
         */
        KNOTS,
        /**
         * Nautical mile - 1852.0m
         */
        NAUTICAL_MILE,
        /**
         * Metric area units are grouped by unitsForArea for every system except 2.
         */
        AREA_QM,
        AREA_QKM,
        AREA_HECTAR,
        AREA_SQUAREFOOT,
        AREA_ACRE,
        AREA_SQUAREMILE,
        /**
         * The duration and moment variants with the same fields share one string resource in
         * unitName, so their labels are identical.
         */
        TIME_DURATION_DD_HH,
        TIME_DURATION_HH_MM_SS,
        TIME_DURATION_HH_MM,
        TIME_DURATION_MM_SS,
        TIME_MOMENT_HH_MM_SS,
        TIME_MOMENT_HH_MM,
        BYTES,
        KILOBYTES,
        MEGABYTES,
        GIGABYTES,
        TERABYTES,
        PETABYTES,
        BPS,
        KBPS,
        MBPS,
        GBPS,

        /**
         * Define a another unit that is not in the list.
         * The name of this unit needs to be passed into the constructor of this class.
         */
        CUSTOM
    }

    /**
     * Changes only through setUnitAndValue; null means format returns an empty string.
     */
    var unit: MeasureUnit? = unit
        private set

    /**
     * Read-only view of the text set in the constructor or by setUnitAndValue.
     */
    val value: String?
        get() = valueText

    /**
     * The not-null assertion is needed because unit is a mutable property and cannot be smart-cast
     * after the null branch.
     */
    fun format(ctx: Context, style: FormatStyle? = FormatStyle.NORMAL): String {
        return when (unit) {
            null -> ""
            MeasureUnit.CUSTOM -> customUnitName ?: ""
            else -> unitName(ctx, unit!!, style)
        }
    }

    /**
     * Joins the value and the unit label with one space; a null value becomes the text null, and a
     * null unit leaves a trailing space.
     */
    fun formatWithValue(ctx: Context, style: FormatStyle? = FormatStyle.NORMAL): String {
        return "$value ${format(ctx, style)}"
    }

    /**
     * Returns the same instance for chaining; customUnitName is left unchanged.
     */
    fun setUnitAndValue(unit: MeasureUnit, value: String): Measurement {
        this.unit = unit
        valueText = value
        return this
    }

    /**
     * When neither side has a custom unit name, only the unit is compared and the value is
     * ignored, so M with "5" equals M with "7". When both have one, the unit, value and name must
     * all match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Measurement) {
            if (other.customUnitName != null && customUnitName == null) return false
            if (other.customUnitName == null && customUnitName != null) return false
            return if (other.customUnitName == null && customUnitName == null) {
                other.unit == unit
            } else {
                other.unit == unit && other.valueText == valueText && other.customUnitName == customUnitName
            }
        }

        return false
    }

    /**
     * Gives only the value text, with no unit, and an empty string when the value is null.
     */
    override fun toString(): String {
        return valueText ?: ""
    }

    companion object {

        /**
         * Returns all distance related units for a given [preferredSystem] (2: imperial, 3: nautical, else metric).
         */
        fun unitsForDistance(preferredSystem: Int): List<MeasureUnit> {
            // Any number other than 2 or 3, for example 1 or 0, falls through to the metric units.
            return when (preferredSystem) {
                2 ->  listOf(MeasureUnit.MILE, MeasureUnit.FOOT, MeasureUnit.YARD)
                3 -> listOf(MeasureUnit.NAUTICAL_MILE)
                else -> listOf( MeasureUnit.M, MeasureUnit.KM)
            }
        }

        /**
         * Returns all area related units for a given [preferredSystem] (2: imperial, else metric).
         */
        fun unitsForArea(preferredSystem: Int): List<MeasureUnit> {
            return when (preferredSystem) {
                2 ->  listOf( MeasureUnit.AREA_SQUAREMILE, MeasureUnit.AREA_SQUAREFOOT, MeasureUnit.AREA_ACRE)
                else -> listOf(MeasureUnit.AREA_QM, MeasureUnit.AREA_QKM, MeasureUnit.AREA_HECTAR)
            }
        }

        /**
         * Returns a user-readable string representation for the given [MeasureUnit].
         */
        fun unitName(ctx: Context, unit: MeasureUnit, style: FormatStyle?): String {
            // Every unit except CUSTOM has its own branch, so the else case returns an empty
            // string only for CUSTOM.
            return when (unit) {
                MeasureUnit.ACCELERATIONS -> "m/s\u00B2"
                MeasureUnit.DEGREES -> "\u00B0"
                MeasureUnit.KM -> ctx.getString(if (style == FormatStyle.LONG) StringRes.kilometers else StringRes.unit_km)
                MeasureUnit.KMH -> ctx.getString(StringRes.unit_kmh)
                MeasureUnit.KNOTS -> ctx.getString(StringRes.unit_knots)
                MeasureUnit.FOOT -> ctx.getString(if (style == FormatStyle.LONG) StringRes.feet else StringRes.unit_ft)
                MeasureUnit.M -> ctx.getString(if (style == FormatStyle.LONG) StringRes.meters else StringRes.unit_m)
                MeasureUnit.MPH -> ctx.getString(StringRes.unit_mph)
                MeasureUnit.MILE -> ctx.getString(if (style == FormatStyle.LONG) StringRes.miles else StringRes.unit_mi)
                // NORMAL gives the long literal; SHORT, LONG and a null style all give just mil.
                MeasureUnit.MILS_NATO_6400 -> if (style == FormatStyle.NORMAL) "mil (NATO/6400)" else "mil"
                MeasureUnit.MILS_NAUTICAL -> "mil (naut.)"
                MeasureUnit.NAUTICAL_MILE -> ctx.getString(if (style == FormatStyle.LONG) StringRes.nautical_miles else StringRes.unit_nm)
                MeasureUnit.YARD -> ctx.getString(if (style == FormatStyle.LONG) StringRes.yards else StringRes.unit_yd)

                MeasureUnit.AREA_QM -> ctx.getString(if (style == FormatStyle.LONG) StringRes.square_meters else StringRes.unit_sqm)
                MeasureUnit.AREA_QKM -> ctx.getString(if (style == FormatStyle.LONG) StringRes.square_kilometers else StringRes.unit_sqkm)
                MeasureUnit.AREA_HECTAR -> ctx.getString(if (style == FormatStyle.LONG) StringRes.hectares else StringRes.unit_ha)
                MeasureUnit.AREA_SQUAREFOOT -> ctx.getString(if (style == FormatStyle.LONG) StringRes.square_feet else StringRes.unit_sqft)
                MeasureUnit.AREA_ACRE -> ctx.getString(if (style == FormatStyle.LONG) StringRes.acres else StringRes.unit_ac)
                MeasureUnit.AREA_SQUAREMILE -> ctx.getString(if (style == FormatStyle.LONG) StringRes.square_miles else StringRes.unit_sqmi)

                MeasureUnit.TIME_DURATION_DD_HH -> ctx.getString(StringRes.unit_time_dd_hh)
                MeasureUnit.TIME_DURATION_HH_MM, MeasureUnit.TIME_MOMENT_HH_MM -> ctx.getString(StringRes.unit_time_hh_mm)
                MeasureUnit.TIME_DURATION_HH_MM_SS, MeasureUnit.TIME_MOMENT_HH_MM_SS -> ctx.getString(StringRes.unit_time_hh_mm_ss)
                MeasureUnit.TIME_DURATION_MM_SS -> ctx.getString(StringRes.unit_time_mm_ss)

                MeasureUnit.BYTES -> ctx.getString(StringRes.unit_bytes)
                MeasureUnit.KILOBYTES -> ctx.getString(StringRes.unit_kb)
                MeasureUnit.MEGABYTES -> ctx.getString(StringRes.unit_mb)
                MeasureUnit.GIGABYTES -> ctx.getString(StringRes.unit_gb)
                MeasureUnit.TERABYTES -> ctx.getString(StringRes.unit_tb)
                MeasureUnit.PETABYTES -> ctx.getString(StringRes.unit_pb)

                MeasureUnit.BPS -> ctx.getString(StringRes.unit_bps)
                MeasureUnit.KBPS -> ctx.getString(StringRes.unit_kbps)
                MeasureUnit.MBPS -> ctx.getString(StringRes.unit_mbps)
                MeasureUnit.GBPS -> ctx.getString(StringRes.unit_gbps)

                else -> ""
            }
        }

        /**
         * Looks the unit up twice and adds the short form in parentheses only when it differs from
         * the long form. Units that ignore the style, such as KMH, or MILS_NATO_6400, whose SHORT
         * and LONG forms are both mil, return the label once.
         */
        fun formatWithAbbreviation(ctx: Context, unit: MeasureUnit): String {
            val full = unitName(ctx, unit, FormatStyle.LONG)
            val abbrev = unitName(ctx, unit, FormatStyle.SHORT)
            return if (full == abbrev) full else "$full ($abbrev)"
        }
    }
}
