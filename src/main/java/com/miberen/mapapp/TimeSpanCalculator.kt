package com.miberen.mapapp

import java.util.Calendar

/**
 * Helper class to return a calculated time-span based on a time-base, a distance, a speed and an optional
 * pace factor.
 */
class TimeSpanCalculator(baseTime: Long? = null) {

    private val calendar = Calendar.getInstance()
    private var baseTime = baseTime ?: System.currentTimeMillis()
    /**
     * -1 marks that no span has been computed yet. endTime then returns -1.
     */
    private var offsetMs: Long = -1

    private val endTime: Long
        get() {
            return if (offsetMs == -1L) {
                -1L
            } else {
                calendar.timeInMillis = baseTime
                // The offset is narrowed to Int, so offsets beyond about 24.8 days of milliseconds
                // overflow.
                calendar.add(Calendar.MILLISECOND, offsetMs.toInt())
                calendar.timeInMillis
            }
        }

    /**
     * Based on the passed distance and speed, fill the "timer" parameter with the
     * absolute end-time and the offset based on the baseTime.
     *
     *
     * Optionally a pace greater than 0 can be specified, to add an extra time-span.
     *
     * @param distance distance
     * @param speed    speed
     * @param pace     pace. Set to 0f if no pace should be added.
     * @param timer    an optional TimerState instance
     * @return a [TimerState] object.
     */
    fun fillTimeSpan(distance: Float, speed: Float, pace: Float, timer: LocationFix?): LocationFix {
        // A passed timer is filled in place and returned. Otherwise a new one is created.
        val timerState = timer ?: LocationFix()

        // Example: distance 1000 at speed 2 gives 500 s, which is 500000 ms.
        offsetMs = (distance / speed * 1000.0).toLong()
        if (pace > 0) {
            // A pace of 600 adds 1 h (3600000 ms) and a pace of 300 adds 2 h. Zero or negative
            // pace adds nothing.
            offsetMs += (600.0 / pace.toDouble() * 60.0 * 60.0 * 1000.0).toLong()
        }

        timerState.time = endTime
        timerState.elapsedRealtime = offsetMs
        timerState.accuracy = LocationFix.Accuracy.NORMAL

        return timerState
    }
}
