package util

import kotlin.math.roundToInt

/** Small number conversions used by the views. */
object MathUtil {

    /** The double as float (precision is lost beyond float range). */
    fun toFloatValue(d: Double): Float = d.toFloat()

    /** The float rounded to the nearest int (halves up). */
    fun round(f: Float): Int = f.roundToInt()
}
