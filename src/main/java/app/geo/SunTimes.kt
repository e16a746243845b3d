/*
 * Estimates today's sunrise and sunset as local clock hours for a fixed position, computing them
 * once at construction from the current day of year and the default time zone. The getters turn
 * each hour into a Date on first use, cache it and format it as HH:mm. An instance therefore keeps
 * reporting the day it was created.
 */
package app.geo

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

class SunTimes(private val latitude: Double, private val longitude: Double) {
    private var latRad = 0.0
    private var sunriseHour = 0.0
    private var sunsetHour = 0.0
    /**
     * Uses the default locale and time zone.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")

    // generated:
    private var sunsetDate: Date? = null
    @Suppress("PrivatePropertyName")
    private var sunriseDate: Date? = null

    constructor(loc: Location): this(loc.latitude, loc.longitude)

    init {
        computeTimes()
    }

    // compute sunrise and sunset times:
    private fun computeTimes() {
        val cal = Calendar.getInstance()
        // getOffset returns milliseconds for the current instant, daylight saving included, so
        // dividing gives hours.
        val timezoneOffset = TimeZone.getDefault().getOffset(cal.time.time) / 3600000.0
        val dayOfYear   = cal.get(Calendar.DAY_OF_YEAR).toDouble()

        // convert to radians:
        latRad = latitude * RADIANS

        // compute local hour rise:
        val sunriseTime = sunriseHourOf(dayOfYear)
        val sunsetTime  = sunsetHourOf(dayOfYear)

        // Shifts solar time by 15 degrees of longitude per hour and adds the zone offset; at
        // longitude 15 with offset +1 the two cancel.
        sunriseHour = sunriseTime - longitude / 15.0 + timezoneOffset
        sunsetHour  = sunsetTime  - longitude / 15.0 + timezoneOffset
    }

    private fun sunriseTime(): Date {
        return sunriseDate ?: run {
            val res = Calendar.getInstance()
            // Takes the hour from the whole part. The cached Date keeps the current date and the
            // seconds and milliseconds of the moment the Calendar was made.
            floor(sunriseHour).toInt().let { hours ->
                res.set(Calendar.HOUR_OF_DAY, hours)
                res.set(Calendar.MINUTE, ((sunriseHour % hours) * 60.0).toInt())
            }
            res.time.also { sunriseDate = it }
        }
    }

    private fun sunsetTime(): Date {
        return sunsetDate ?: run {
            val res = Calendar.getInstance()
            floor(sunsetHour).toInt().let { hours ->
                res.set(Calendar.HOUR_OF_DAY, hours)
                res.set(Calendar.MINUTE, ((sunsetHour % hours) * 60.0).toInt())
            }
            res.time.also { sunsetDate = it }
        }
    }

    // sun declination of given day of the year:
    private fun sunDeclination(dayOfYear: Double) = 0.409526325277017 * sin(0.0169060504029192 * (dayOfYear - 80.0856919827619))

    // sunrise hour of given day of the year:
    private fun sunriseHourOf(dayOfYear: Double): Double {
        return 12.0 - hourAngle(sunDeclination(dayOfYear)) - equationOfTime(dayOfYear)
    }

    // sunset hour of given day of the year:
    private fun sunsetHourOf(dayOfYear: Double): Double {
        return 12.0 + hourAngle(sunDeclination(dayOfYear)) - equationOfTime(dayOfYear)
    }
    
    private fun hourAngle(dec: Double): Double {
        // Where the acos argument falls outside -1 to 1 the result is NaN, and no sunrise or
        // sunset hour exists for that day.
        return 12.0 * acos((sin(-0.01454441043328608) - sin(latRad) * sin(dec)) / (cos(latRad) * cos(dec))) / Math.PI
    }

    private fun equationOfTime(dayOfYear: Double): Double {
        return -0.170869921174742 * sin(0.0336997028793971 * dayOfYear + 0.465419984181394) -
               0.129890681040717 * sin(0.0178674832556871 * dayOfYear - 0.167936777524864)
    }

    fun getSunsetText(): String = timeFormat.format(sunsetTime())

    fun getSunriseText(): String = timeFormat.format(sunriseTime())

    companion object {
        const val RADIANS = 0.017453292519943295 // pi / 180
    }
}
