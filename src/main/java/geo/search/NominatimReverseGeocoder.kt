/*
 * Looks up an address for a coordinate through a Nominatim reverse endpoint, and offers helpers
 * that shorten such addresses for display. reverseGeocode builds the detailed URL, fetches it with
 * the client and returns the display_name field. It returns null when there is no response or when
 * anything fails. getAreaName and getRoad read the address object of a detailed reply, while the
 * companion functions work on plain strings or JSON and need no instance.
 */
package geo.search

import android.content.Context
import app.geo.AppFiles
import app.geo.GeoMath
import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject
import resources.StringRes

/**
 * OSM Nominatim reverse geocoder.
 *
 */
class NominatimReverseGeocoder(ctx: Context) : ReverseGeocoder {

    private val client = AppFiles()
    /**
     * Contact address sent with every request; its local part comes from a string resource and is
     * fixed at construction.
     */
    private val email: String = StringBuilder(ctx.getString(StringRes.emailLocalPart)).append("@mapsearch.example").toString()

    /**
     * The detailed form requests zoom 18 with address details; getAreaName and getRoad depend on
     * that, since both throw without an address object. The short form turns address details off.
     */
    private fun buildReverseUrl(lat: Double, lon: Double, detailed: Boolean): String {

        // The base URL can be overridden with the mapapp.nominatim.url system property, and
        // coordinates are written through GeoMath.formatCoord.
        return StringBuilder(System.getProperty("mapapp.nominatim.url", "https://nominatim.openstreetmap.org") + "/reverse")
                .append("?format=json&lat=")
                .append(GeoMath.formatCoord(lat))
                .append("&lon=")
                .append(GeoMath.formatCoord(lon))
                .append(if (detailed) "&zoom=18&addressdetails=1" else "&addressdetails=0")
                .append("&email=")
                .append(email)
                .toString()
    }

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            // build URL
            val url = buildReverseUrlDefault(lat, lon)

            // download
            val response = client.fetch(url, 1000, 2500)
            val responseString = response.result
            if (responseString != null) {
                val obj = JSONObject(responseString)
                // getString throws when display_name is missing; the catch below handles that and
                // the method returns null.
                return obj.getString("display_name")
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return null
    }

    fun buildReverseUrlDefault(lat: Double, lon: Double): String {
        return buildReverseUrl(lat, lon, true)
    }

    @Throws(JSONException::class)
    fun getAreaName(json: JSONObject): String {

        // Throws JSONException when the reply has no address object.
        val address = json.getJSONObject("address")

        // For example, suburb "A", city_district "A" and no county gives "A".
        return joinDistinct(address, "suburb", "city_district", "county")
    }

    @Throws(JSONException::class)
    fun getRoad(json: JSONObject): String? {

        val address = json.getJSONObject("address")

        // A missing road gives null rather than an exception, unlike a missing address object.
        return if (address.has("road"))
            address.getString("road")
        else
            null
    }

    companion object {
        /**
         * Join the received JSONObject's values of the properties named according to the 'propNames'
         * array into a String and make sure
         * that a value is not included twice in a row.
         *
         * Example: "suburb":"Entennest","city_district":"Entennest","county":"Pöpennest"
         * would only return addresses:
         *
         * "Entennest", "Pöpennest"
         */
        fun joinDistinct(adr: JSONObject, vararg propNames: String): String {
            val sb = StringBuilder()
            var lastAdd: String? = null
            for (key in propNames) {
                var added: String? = null
                try {
                    if (adr.has(key)) {
                        added = adr.getString(key)
                        // Only a value equal to the one just added is skipped, so suburb "A",
                        // city_district "B", county "A" yields "A, B, A". A missing key leaves
                        // lastAdd unchanged.
                        if (lastAdd == null || lastAdd != added) {
                            if (sb.isNotEmpty()) {
                                sb.append(", ")
                            }
                            sb.append(added)
                            lastAdd = added
                        }
                    }
                } catch (e: JSONException) {
                    // A failing key is logged and skipped; the other keys still contribute.
                    Logger.logException(e)
                }
            }
            return sb.toString()
        }

        /**
         * Shortens a display name by dropping its first part and keeping at most four of the
         * following comma-separated parts, stopping before the result would exceed maxLength.
         *
         * Example string: "Alster, Nürnberg, Bayern, Deutschland"
         */
        fun truncateToLength(address: String?, maxLength: Int): String? {
            if (address == null) {
                return null
            }
            // With the example and maxLength 20, the first part "Alster" is skipped. "Nürnberg"
            // (length 8) fits, then "Bayern" (8 + 6 = 14) fits. No comma follows, so "Deutschland"
            // is appended without a length check, giving "Nürnberg, Bayern, Deutschland".
            var pos = address.indexOf(',')
            if (pos != -1) {
                val sb = StringBuilder()
                var i = 0
                while (i < 4) {
                    pos++
                    val end = address.indexOf(',', pos)
                    if (end != -1) {
                        val part = address.substring(pos, end).trim()
                        val partLength = part.length
                        val startLen = sb.length
                        // The ", " separator is not counted in this total.
                        val newLength = startLen + partLength
                        if (newLength > maxLength) {
                            break
                        }
                        if (startLen > 0) {
                            sb.append(", ")
                        }
                        sb.append(part)
                        pos = end
                    } else {
                        /* there are no further commas */
                        if (address.length > pos) {
                            if (sb.isNotEmpty()) sb.append(", ")
                            sb.append(address.substring(pos).trim())
                        }
                        break
                    }
                    i++
                }

                return sb.toString()
            }
            // A string without any comma has nothing after its first part, so the result is null.
            return null
        }

        fun firstPart(address: String?): String? {
            if (address == null) {
                return null
            }
            var fp = address
            // Keeps everything before the first comma, or the whole string when there is none; for
            // example "Alster, Nürnberg" gives "Alster".
            val pos = fp.indexOf(',')
            if (pos != -1) {
                fp = address.substring(0, pos)
            }
            return fp
        }
    }
}
