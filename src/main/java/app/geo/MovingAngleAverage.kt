package app.geo

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * This class holds up to a maximum of [capacity] angle values to calculate the average.
 */
class MovingAngleAverage(
    private val capacity: Int = 10
) {

    /**
     * Each slot keeps the unit vector (cos, sin) of one angle, so the average wraps correctly: 350
     * and 10 average to 0, not 180.
     */
    private val samples = Array(capacity) { arrayOf(FloatArray(2)) }
    private val sum = arrayOf(floatArrayOf(0f, 0f))
    private var count = 0
    private var index = 0

    /**
     * Add an angle value and re-calculate the average.
     *
     * @param angle The angle value in deg.
     * @return The average angle in deg.
     */
    fun addAngle(angle: Float): Float {
        // Once full, the oldest sample, the one about to be overwritten, is taken off the running
        // sum.
        if (count == capacity) {
            sum[0][0] -= samples[index][0][0]
            sum[0][1] -= samples[index][0][1]
        } else count++
        samples[index][0][0] = cos(Math.toRadians(angle.toDouble())).toFloat()
        samples[index][0][1] = sin(Math.toRadians(angle.toDouble())).toFloat()
        sum[0][0] += samples[index][0][0]
        sum[0][1] += samples[index][0][1]
        index++
        if (index >= capacity) index = 0

        // Convert the summed vector to degrees
        return Math.toDegrees(atan2(sum[0][1].toDouble(), sum[0][0].toDouble())).toFloat()
    }
}
