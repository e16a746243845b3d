package app.overlay

import android.content.Context
import app.geo.Measurement
import app.geo.UnitFormatter
import java.text.DecimalFormat

/**
 * Helper class to deal with the map scale.
 */
class DistanceScale(distance: Double, unit: DistanceUnit) {

    /**
     * The distance set by [setDistance] or initialized in constructor.
     */
    var distance: Double = distance
        private set

    private val distanceText = Measurement()
    private var unit: DistanceUnit = unit
    private val decimalFormat = DecimalFormat("##0.##")

    private val scaleSteps = intArrayOf(
        1, 2, 5, 10, 20, 25, 30, 50, 60, 75, 80, 100, 250, 500,
        750, 1000, 2000, 2500, 5000, 7500, 10000, 20000, 50000, 100000, 200000, 500000, 1000000,
        2000000, 5000000, 10000000, 100000000
    )

    init {
        setDistance(distance, unit)
    }

    /**
     * Try to find a scale step which is more or less appropriated to display the distance
     * in the given number of steps.
     *
     *
     * Currently the look up is done linear and not very efficiently.
     *
     * @param divider The number of steps etc.
     * @return The scale step or `-1` if none fits.
     */
    fun findScale(divider: Int): Int {
        val len = scaleSteps.size
        for (i in 1 until len) {
            // Returns the step just before the first one whose ratio to the distance exceeds the
            // divider; with distance 10 and divider 2, step 25 gives 2.5 > 2, so 20 is returned.
            if (scaleSteps[i] / distance > divider) return scaleSteps[i - 1]
        }
        return -1
    }

    /**
     * Get a localized, human readable presentation of the given value in the current unit.
     *
     * @param steps The value to format.
     */
    fun format(ctx: Context, steps: Int): String {
        val m2 = when (unit) {
            DistanceUnit.Meters -> UnitFormatter.formatDistanceWith(steps.toDouble(), true, distanceText)
            DistanceUnit.Foot -> distanceText.setUnitAndValue(Measurement.MeasureUnit.FOOT, decimalFormat.format(steps))
            DistanceUnit.Miles -> distanceText.setUnitAndValue(Measurement.MeasureUnit.MILE, decimalFormat.format(steps))
        }

        return m2.formatWithValue(ctx)
    }

    /**
     * Sets the distance, converted to the given unit.
     *
     * @param d The distance in meters.
     * @param unit The unit to use.
     * @return Itself for chained calls.
     */
    fun setDistance(d: Double, unit: DistanceUnit): DistanceScale {
        when (unit) {
            DistanceUnit.Meters -> {
                distance = d
                this.unit = DistanceUnit.Meters
            }

            DistanceUnit.Foot -> {
                // 0.3048 m per foot: 100 m becomes about 328.08 ft.
                distance = d / 0.3048
                this.unit = DistanceUnit.Foot
            }

            DistanceUnit.Miles -> {
                // Below 12 m the scale switches to feet, so the stored unit can differ from the
                // one asked for; format then uses feet.
                if (d < 12) {
                    distance = d / 0.3048
                    this.unit = DistanceUnit.Foot
                } else {
                    // 1609.344 m per statute mile: 3218.688 m becomes 2 mi.
                    distance = d / 1609.344
                    this.unit = DistanceUnit.Miles
                }
            }
        }

        return this
    }

    companion object {}

    /**
     * Enum for known units.
     */
    enum class DistanceUnit {
        Meters,
        Foot,
        Miles
    }
}
