package app.geo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

abstract class IsoDates {
    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so this shared instance must not be used from
         * several threads at once.
         */
        private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        private val fractionPattern = Pattern.compile("\\.[0-9]+[zZ]{1}")

        init {
            isoFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        fun formatIso(stamp: Long): String {
            return isoFormat.format(Date(stamp))
        }

        /**
         * The format has no sub-second part, so a fractional seconds part directly before
         * the trailing 'Z' is removed from the input before parsing.
         *
         * @param iso8601 Should be in ISO8601 format or an exception gets thrown.
         */
        fun parseIso(iso8601: String): Date {
            var clean = iso8601
            if (iso8601.indexOf('.') != -1) {
                val m = fractionPattern.matcher(iso8601)
                if (m.find()) {
                    // This keeps the 'Z' and drops the fraction. For example,
                    // "2020-01-01T10:00:00.123Z" becomes "2020-01-01T10:00:00Z".
                    clean = iso8601.substring(0, m.start()) + iso8601.substring(m.end() - 1)
                }
            }
            return isoFormat.parse(clean)
        }
    }
}
