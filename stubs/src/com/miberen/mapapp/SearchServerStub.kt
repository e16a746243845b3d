/*
 * Photon and Nominatim search all of OpenStreetMap and rank their matches over names and
 * addresses. Here only the place names of a fixed table are matched, and hits come in table order,
 * not ranked.
 */
package com.miberen.mapapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.util.Collections
import java.util.Locale

/**
 * Stand-in for the place search services, on 127.0.0.1, over a small table of places around Innsbruck (and Berlin):
 * Photon ("/photon/api/?q=", "/photon/reverse?lon=&lat=", GeoJSON), Nominatim ("/nominatim/search?q=&format=json",
 * "/nominatim/reverse?format=json&lat=&lon=", JSON) and the nearby-places service ("/nearby/ops/searchNearby?lat=&lon=
 * &xt=&t=", {success, results}). A search finds the places whose name contains the term; a reverse lookup gives the
 * nearest place within 3 km. The system properties "mapapp.photon.url", "mapapp.nominatim.url" and "mapapp.nearby.url"
 * point the app at [photonUrl], [nominatimUrl] and [nearbyUrl].
 */
object SearchServerStub {

    /** One place of the table. */
    class Place(
        val name: String, val street: String?, val housenumber: String?, val district: String?, val city: String?,
        val county: String?, val state: String, val country: String, val lat: Double, val lon: Double,
        val osmClass: String, val type: String, val phone: String? = null, val website: String? = null,
        val openingHours: String? = null,
    )

    val places = listOf(
        Place("Innsbruck", null, null, null, "Innsbruck", "Innsbruck", "Tyrol", "Austria", 47.2692, 11.4041, "place", "city"),
        Place("Goldenes Dachl", "Herzog-Friedrich-Straße", "15", "Altstadt", "Innsbruck", "Innsbruck", "Tyrol", "Austria",
            47.2686, 11.3933, "tourism", "attraction", website = "https://www.innsbruck.info"),
        Place("Innsbruck Hauptbahnhof", "Südtiroler Platz", "7", "Wilten", "Innsbruck", "Innsbruck", "Tyrol", "Austria",
            47.2633, 11.4008, "railway", "station"),
        Place("Café Central", "Gilmstraße", "5", "Innere Stadt", "Innsbruck", "Innsbruck", "Tyrol", "Austria",
            47.2690, 11.3967, "amenity", "cafe", "+43 512 5920", "https://www.cafecentral.example", "Mo-Su 07:00-21:00"),
        Place("Café Munding", "Kiebachgasse", "16", "Altstadt", "Innsbruck", "Innsbruck", "Tyrol", "Austria",
            47.2681, 11.3941, "amenity", "cafe", "+43 512 584118", null, "Mo-Sa 08:00-20:00"),
        Place("Bergisel", null, null, "Wilten", "Innsbruck", "Innsbruck", "Tyrol", "Austria", 47.2486, 11.3996, "natural", "hill"),
        Place("Patscherkofel", null, null, null, "Patsch", "Innsbruck-Land", "Tyrol", "Austria", 47.2089, 11.4608, "natural", "peak"),
        Place("Hall in Tirol", null, null, null, "Hall in Tirol", "Innsbruck-Land", "Tyrol", "Austria", 47.2833, 11.5078, "place", "town"),
        Place("Berlin", null, null, null, "Berlin", null, "Berlin", "Germany", 52.5170, 13.3889, "place", "city"),
    )

    private var server: HttpServer? = null

    /** The paths (with query) of the requests answered so far. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val base: String get() = "http://127.0.0.1:${server!!.address.port}"
    val photonUrl: String get() = "$base/photon"
    val nominatimUrl: String get() = "$base/nominatim"
    val nearbyUrl: String get() = "$base/nearby"

    /** The places whose name contains [term] (ignoring case). */
    fun find(term: String): List<Place> = places.filter { it.name.contains(term.trim(), true) }

    /** The place nearest to lat/lon within [maxMeters], or null. */
    fun nearest(lat: Double, lon: Double, maxMeters: Double = 3000.0): Place? =
        places.map { it to WebApiStub.distance(lat, lon, it.lat, it.lon) }.filter { it.second <= maxMeters }.minByOrNull { it.second }?.first

    private fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun n(d: Double) = String.format(Locale.ROOT, "%.7f", d)

    private fun fields(vararg kv: Pair<String, String?>) = kv.filter { it.second != null }.joinToString(",") { q(it.first) + ":" + q(it.second!!) }

    private fun displayName(p: Place) = listOfNotNull(p.name, p.street?.let { s -> listOfNotNull(p.housenumber, s).joinToString(" ") },
        p.district, p.city.takeIf { it != p.name }, p.state, p.country).joinToString(", ")

    /**
     * A Photon feature also carries osm_id, osm_type, postcode and countrycode, which no feature
     * here has.
     */
    private fun photonFeature(p: Place) = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[${n(p.lon)},${n(p.lat)}]}," +
        "\"properties\":{" + fields("name" to p.name, "street" to p.street, "housenumber" to p.housenumber, "district" to p.district,
            "city" to p.city, "state" to p.state, "country" to p.country, "osm_key" to p.osmClass, "osm_value" to p.type) + "}}"

    private fun photon(features: List<Place>) = "{\"type\":\"FeatureCollection\",\"features\":[" + features.joinToString(",") { photonFeature(it) } + "]}"

    /**
     * Only display_name, lat, lon, class and type are sent; a Nominatim result also has place_id,
     * osm_type, osm_id, boundingbox and importance.
     */
    private fun nominatim(p: Place) = "{" + fields("display_name" to displayName(p), "lat" to n(p.lat), "lon" to n(p.lon),
        "class" to p.osmClass, "type" to p.type) + "}"

    private fun nominatimReverse(p: Place?) = if (p == null) "{\"error\":\"Unable to geocode\"}" else
        "{" + fields("display_name" to displayName(p), "lat" to n(p.lat), "lon" to n(p.lon)) + ",\"address\":{" +
            fields(p.osmClass to p.name, "road" to p.street, "suburb" to p.district, "city" to p.city, "county" to p.county,
                "state" to p.state, "country" to p.country) + "}}"

    private fun nearby(p: Place) = "{" + fields("name" to p.name, "website" to p.website, "phone" to p.phone, "openingHours" to p.openingHours) +
        ",\"centerLat\":${n(p.lat)},\"centerLon\":${n(p.lon)},\"rawTags\":" + q("{" + fields(p.osmClass to p.type) + "}") + "}"

    private fun answer(ex: HttpExchange) {
        requests.add(ex.requestURI.toString())
        val query = (ex.requestURI.rawQuery ?: "").split('&').mapNotNull {
            val i = it.indexOf('='); if (i > 0) it.substring(0, i) to URLDecoder.decode(it.substring(i + 1), "UTF-8") else null
        }.toMap()
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        val limit = query["limit"]?.toIntOrNull() ?: 10
        val body = when (ex.requestURI.path.trimEnd('/')) {
            "/photon/api" -> photon(find(query["q"] ?: "").take(limit))
            "/photon/reverse" -> photon(if (lat != null && lon != null) listOfNotNull(nearest(lat, lon)) else emptyList())
            "/nominatim/search" -> "[" + find(query["q"] ?: "").take(limit).joinToString(",") { nominatim(it) } + "]"
            "/nominatim/reverse" -> nominatimReverse(if (lat != null && lon != null) nearest(lat, lon) else null)
            "/nearby/ops/searchNearby" -> if (lat == null || lon == null) "{\"success\":false}" else {
                val t = query["t"] ?: ""
                val radius = query["xt"]?.toDoubleOrNull() ?: 5000.0
                val hits = places.filter { (it.name.contains(t, true) || it.type.equals(t, true)) &&
                    WebApiStub.distance(lat, lon, it.lat, it.lon) <= radius }
                "{\"success\":true,\"results\":[" + hits.take(limit).joinToString(",") { nearby(it) } + "]}"
            }
            else -> null
        }?.toByteArray()
        LocalServer.reply(ex, "application/json; charset=utf-8", body)
    }

    /** Starts the server once (later calls return the running one) and returns its base URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create()
            s.executor = java.util.concurrent.Executors.newFixedThreadPool(4) { r -> Thread(r, "search-stub").apply { isDaemon = true } }
            server = LocalServer.start(s, "/") { ex -> answer(ex) }
        }
        return base
    }
}
