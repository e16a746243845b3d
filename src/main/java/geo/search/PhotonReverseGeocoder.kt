/*
 * Reverse-geocodes a coordinate through a Photon endpoint and condenses the first feature of the
 * GeoJSON reply into one address line. reverseGeocode fetches the URL, parses the body and hands
 * it to parseAddress. A missing body or any failure is logged and gives null.
 */
package geo.search

import app.geo.AppFiles
import app.geo.JsonHelper
import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject

class PhotonReverseGeocoder: ReverseGeocoder {

    private val client = AppFiles()

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        try {
            val url = buildReverseUrl(lat, lon)
            val response = client.fetch(url, 1000, 2500)
            response.result?.let {
                try {
                    val obj = JSONObject(it)
                    return parseAddress(obj)
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return null
    }

    fun buildReverseUrl(lat: Double, lon: Double): String {
        // The base URL can be overridden with the mapapp.photon.url system property; coordinates
        // are inserted with Kotlin's default Double formatting.
        return System.getProperty("mapapp.photon.url", "https://photon.komoot.io") + "/reverse?lon=$lon&lat=$lat"
    }

    @Throws(JSONException::class)
    fun parseRoad(json: JSONObject): String? {
        val features = json.getJSONArray("features")

        return if (features.length() > 0) {
            val feature = features.getJSONObject(0) // use first result
            val properties = feature.getJSONObject("properties")
            // name wins over street when both are present; a feature with neither gives null.
            if (properties.has("name")) properties.getString("name")
            else if (properties.has("street")) properties.getString("street")
            else null
        } else null
    }

    @Throws(JSONException::class)
    fun parseAddress(json: JSONObject): String? {
        val features = json.getJSONArray("features")

        return if(features.length()>0) {
            val feature = features.getJSONObject(0) // use first result
            val properties = feature.getJSONObject("properties")
            val street = JsonHelper.joinDistinctStrings(properties, arrayOf("street", "housenumber"), " ")
            val areaName = JsonHelper.joinDistinctStrings(properties, arrayOf("district", "city", "country"))
            // Street and house number form the first segment, joined by a space; when that segment
            // is blank, only the district, city and country line is returned.
            if (!street.isBlank()) StringBuilder(street).append(", ").append(areaName).toString() else areaName
        }
        else null
    }
}
