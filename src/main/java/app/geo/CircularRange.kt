package app.geo

import kotlin.math.abs

/**
 * Helper for values in a circular range (between start and end).
 *
 * The range starts always at zero.
 */
class CircularRange private constructor(start: Float, end: Float) {

    /**
     * Upper bound of the range; the lower bound is always zero through the public constructor.
     */
    private val range: Float
    private val span: Float
    private val center: Float
    /**
     * The lower bound used in wrap and toString; it never changes from zero.
     */
    private var lowerBound: Float = 0f

    /**
     * The range starts at zero and ends at [end].
     */
    constructor(end: Float) : this(0f, end)

    init {
        range = end
        span = range - start
        center = start + span / 2f
    }

    /**
     * Calculate the distance between two values when wrapping the edges of the range.
     *
     * @param v1 Value 1.
     * @param v2 Value 2.
     * @return The distance
     */
    private fun wrapDistance(v1: Float, v2: Float): Float {
        // With v1 = 350, v2 = 10 and range 360 this gives 20.
        return if (v2 > v1) range - v2 + v1 else abs(v2 - v1)
    }

    /**
     * Calculate the distance between two values without wrapping the edges of the range.
     *
     * @param v1 Value 1.
     * @param v2 Value 2.
     * @return The distance
     */
    private fun reverseWrapDistance(v1: Float, v2: Float): Float {
        // With v1 = 10, v2 = 350 and range 360 this gives 20.
        return if (v1 > v2) abs(
            range - v1 + v2
        ) else v2 - v1
    }

    /**
     * Create the shortest segment between two values, considering the wrapped edges.
     *
     * @param startVal Value 1.
     * @param endVal Value 2.
     * @param out Optional array to fill the values in and return. Must be at least of size 2.
     * @return An array of 2 values.
     */
    fun shortestSegment(startVal: Float, endVal: Float, out: FloatArray?): FloatArray {
        // An array that is too small is not used; a new one is returned, so callers must use the
        // returned array.
        val anArr = if (out == null || out.size < 2) FloatArray(2) else out
        val v1 = wrap(startVal)
        val v2 = wrap(endVal)
        if (reverseWrapDistance(
                startVal,
                endVal
            ) < wrapDistance(startVal, endVal)
        ) {
            // Shifting the start down by one range lets the segment run continuously across zero.
            if (startVal > endVal) {
                anArr[0] = v1 - range
                anArr[1] = v2
            } else {
                anArr[0] = v1
                anArr[1] = v2
            }
        } else {
            // Shifting the end down by one range keeps the segment going backward across zero.
            if (endVal > startVal) {
                anArr[0] = v1
                anArr[1] = v2 - range
            } else {
                anArr[0] = v1
                anArr[1] = v2
            }
        }
        return anArr
    }

    /**
     * Wrap a value into the range.
     *
     * @param value The value to wrap.
     * @return The wrapped value.
     */
    fun wrap(value: Float): Float {
        // Negative input stays negative after %, so one range is added before taking % again.
        return if (value >= this.lowerBound && value <= range) value else (value % range + range) % range
    }

    /**
     * Get a string representation for debugging. In the form "start - end"
     *
     * @return A string representation of the range.
     */
    override fun toString(): String {
        return lowerBound.toString() + " - " + range.toString()
    }
}
