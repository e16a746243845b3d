/*
 * Holds a mutable zone-based grid position (zone number, latitude zone, easting and northing) and
 * renders it as text. Fields are filled through the indexed set operator or copied from another
 * instance, and both return this. toString pads the zone to two digits and rounds easting and
 * northing with the chosen rounding method, while getGridCode gives the unpadded zone plus
 * latitude zone.
 */
package app.geo

import java.text.DecimalFormat
import kotlin.math.roundToInt

open class GridPosition {
    enum class RoundingMethod { floor, round }

    var zoneNumber: Int = 0
    var latZone: String? = null
    var easting: Double = 0.0
    var northing: Double = 0.0
    var separator = " "
    private var roundingMethod = RoundingMethod.round
    val twoDigitFormat = DecimalFormat("00")

    /**
     * floor always goes downward, so 3.7 gives 3.0 and -3.2 gives -4.0, while round goes to the
     * nearest integer, so 3.5 gives 4.0. roundToInt throws for NaN.
     */
    protected fun roundValue(value: Double): Double {
        return when (roundingMethod) {
            RoundingMethod.floor -> Math.floor(value)
            RoundingMethod.round -> value.roundToInt().toDouble()
        }
    }

    /**
     * Easting 500123.6 gives "500123" with floor and "500124" with round.
     */
    protected fun formatRounded(value: Double): String {
        return roundValue(value).toInt().toString()
    }

    /**
     * Called with index syntax as pos[zone, latZone, easting] = northing, where the returned
     * instance is discarded.
     */
    operator fun set(zoneNumber: Int, latZone: String, easting: Double, northing: Double): GridPosition {
        this.zoneNumber = zoneNumber
        this.latZone = latZone
        this.easting = easting
        this.northing = northing
        return this
    }

    /**
     * Copies only the four position fields, and separator and rounding method keep their own
     * values.
     */
    fun copyFrom(pos: GridPosition): GridPosition {
        this.zoneNumber = pos.zoneNumber
        this.latZone = pos.latZone
        this.easting = pos.easting
        this.northing = pos.northing
        return this
    }

    fun setToStringRoundMethod(toStringRoundMethod: RoundingMethod) {
        roundingMethod = toStringRoundMethod
    }

    /**
     * Zone 5, latZone "T", easting 432100.4 and northing 5012345.6 give "05T 432100 5012346" with
     * the default separator and rounding.
     */
    override fun toString(): String {
        return StringBuilder(twoDigitFormat.format(zoneNumber.toLong()))
            .append(latZone)
            .append(separator ?: "")
            .append(formatRounded(easting))
            .append(separator)
            .append(formatRounded(northing))
            .toString()
    }

    /**
     * Zone 5 with "T" gives "5T", unlike the "05T" from toString.
     */
    fun getGridCode(): String {
        return StringBuilder(zoneNumber.toString()).append(latZone).toString()
    }
}
