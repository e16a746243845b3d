/*
 * Formats and parses timestamps. Instance methods use the device locale's date and time formats
 * from the Context. Companion helpers use a fixed medium/short date-time style, a fixed
 * year-month-day pattern, or a compact stamp. Instance methods share one mutable Date, so one
 * instance should not be used from several threads at once.
 */
package app.geo

import android.content.Context
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateFormatter(ctx: Context) {

    private val timeFormat = android.text.format.DateFormat.getTimeFormat(ctx)
    private val dateFormat = android.text.format.DateFormat.getDateFormat(ctx)
    /**
     * Reused by formatDate and formatTime, which overwrite its time before formatting.
     */
    private val date = Date()

    fun formatDate(millis: Long): String {
        date.time = millis
        return dateFormat.format(date)
    }

    fun formatTime(millis: Long): String {
        date.time = millis
        return timeFormat.format(date)
    }

    fun parseDate(dateString: String): Long {
        // DateFormat.parse throws ParseException when the string does not match the locale date
        // format.
        return dateFormat.parse(dateString).time
    }

    companion object {
        private val defaultDateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        fun formatMillis(millis: Long): String {
            return formatDateObject(Date(millis))
        }

        fun formatDateObject(date: Date): String {
            return defaultDateTimeFormat.format(date)
        }

        fun now(): String {
            return formatDateTime(System.currentTimeMillis())
        }

        fun formatDateTime(millis: Long): String {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))
        }

        fun formatCompactStamp(): String {
            val df: NumberFormat = DecimalFormat("00")
            with(Calendar.getInstance()) {
                // MONTH is zero-based, hence the +1. DecimalFormat("00") pads each field, so hour
                // 9 and minute 7 give the suffix -0907.
                return get(Calendar.YEAR).toString() +
                        df.format(get(Calendar.MONTH) + 1.toLong()) +
                        df.format(get(Calendar.DAY_OF_MONTH).toLong()) +
                        "-" +
                        df.format(get(Calendar.HOUR_OF_DAY).toLong()) +
                        df.format(get(Calendar.MINUTE).toLong())
            }
        }
    }
}
