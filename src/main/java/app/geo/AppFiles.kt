package app.geo

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Multi-purpose appFiles class i.e. supports basic download/fetch features.
 *
 */
class AppFiles() {

    companion object {
        /**
         * Append a query marker (? or &) to the provided StringBuilder if it does not
         * already end with one: "?" when the url has no query marker yet, "&" otherwise.
         *
         * @param sb the URL to inspect and extend
         */
        fun appendQueryMarker(sb: StringBuilder) {
            val url = sb.toString()
            if ((!url.endsWith("?")) && (!url.endsWith("&"))) {
                if (!url.contains("?") && !url.contains("&")) {
                    sb.append("?")
                } else {
                    sb.append("&")
                }
            }
        }

        /**
         * Return true if the given url contains the provided parameter name right after '&' or '?'.
         * The comparison ignores case.
         *
         * @param url the URL to inspect
         * @param param the parameter name to detect
         * @return true when the parameter is considered present
         */
        fun hasParam(url: String, param: String): Boolean {
            // Locale.ROOT keeps lowercasing independent of the device locale, e.g. the Turkish
            // dotted and dotless I.
            val ul = url.lowercase(Locale.ROOT)
            val pl = param.lowercase(Locale.ROOT)

            // This matches by prefix, so param "key" also matches "?keys=1".
            return ul.contains("&$pl") || ul.contains("?$pl")
        }
    }

    class FetchResult {
        @Suppress("UNUSED")
        private var status: Int = -1
        /**
         * Exactly one of result and error is non-null, depending on which constructor was used.
         */
        val result: String?
        private val error: Exception?

        constructor(exception: Exception) {
            result = null
            error = exception
        }

        constructor(result: String) {
            this.result = result
            error = null
        }
    }

    /**
     * Download content from `urlString` into the destination `outFile`.
     * Returns the HttpURLConnection associated with the request so callers can
     * further inspect headers/status if needed. Returns null on error.
     */
    fun download(urlString: String, outFile: File): HttpURLConnection? {
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            // FileOutputStream creates or truncates outFile before the response is read, so a
            // failed request can leave an empty or partial file. The failure is logged and null is
            // returned.
            FileOutputStream(outFile).use { outStream ->
                connection.inputStream.use { inputStream ->
                    BufferedInputStream(inputStream).copyTo(outStream)
                }
            }
            // The body has been fully copied and the stream closed by the time the connection is
            // returned.
            connection
        } catch (e: Exception) {
            Logger.logError(e)
            null
        }
    }

    /**
     * Fetch query into String form with the supplied parameters.
     *
     * @param query the URL to fetch
     * @param connectTimeout connect timeout in milliseconds
     * @param readTimeout read timeout in milliseconds
     * @param enc optional response encoding (default utf8)
     * @return a [FetchResult] capturing the response string or error
     */
    fun fetch(query: String, connectTimeout: Int = 5000, readTimeout: Int = 5000, enc: String = "utf8"): FetchResult {
        var connection: HttpURLConnection

        return try {
            val url = URL(query)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            // The whole body is read into memory. An unknown enc, a bad URL or an HTTP error
            // status all end in the catch, so failures are reported through FetchResult rather
            // than thrown.
            BufferedReader(InputStreamReader(connection.inputStream, enc)).use { bufferedReader ->
                FetchResult(bufferedReader.readText())
            }
        } catch (e: Exception) {
            Logger.logError(e)
            FetchResult(e)
        }
    }
}
