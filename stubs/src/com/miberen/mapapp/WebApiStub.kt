package com.miberen.mapapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.Locale
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stand-in for the app's own web API (MapWebApi: height at a point "json/GetHeight" and altitudes along points
 * "json/GetAltsForPoints", also under "srtm/"), on 127.0.0.1 over HTTPS with a certificate of its own
 * (CN and IP 127.0.0.1, made with keytool), whose public part is the app's pinned certificate (res/raw/trust_certificate).
 * Heights come from a small elevation grid around Innsbruck (47.0-47.5 N, 11.0-11.7 E, 0.1 degree steps), interpolated
 * bilinearly; outside it the API answers {"errorMessage": ...}. The system property "mapapp.webapi.url" points the
 * app's web API URLs at it.
 * The built-in layers' tile server lookup "json/gts?ld=<layer id>&ld=..." answers {"result":[...]} with one tile
 * source descriptor per asked id, from [layers] or else [defaultLayer].
 * The path's intermediate points "json/InterpolatePath" (body "gpoly=<encoded polyline>&tolerance=<spacing in m>") answers
 * {"result":{"GPoly": <encoded polyline>}}: each segment's start and points every <spacing> metres along it, then the end.
 */
object WebApiStub {

    private var server: HttpsServer? = null

    /** The paths (with query) of the requests answered so far. */
    val requests: MutableList<String> = CopyOnWriteArrayList() // tests read it while the server thread adds

    /** The API's base URL, ending in "/": the app appends "json/GetHeight" etc. */
    val baseUrl: String get() = "https://127.0.0.1:${server!!.address.port}/atlogis_web/"

    /** The stand-in's key and certificate (PKCS12, password "webapi-stub"). */
    private const val KEYSTORE =
        "MIIEUAIBAzCCA/oGCSqGSIb3DQEHAaCCA+sEggPnMIID4zCCASoGCSqGSIb3DQEHAaCCARsEggEXMIIBEzCCAQ8GCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQQgggSfCD+AW1WaR5vMCEbyFOoiQICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEA16sb8Fim7V4OuOTvxFEvkEUKJyIugcI+FuUEE2bOsweScuBeqg3qBwNkmWorl3mFkkaPLOwfwHniDAvIBNqeQsHDvXAW5Do5sktaoQEYq2uSd/lhuJ98ECNpu1+G8asfmrMUAwGwYJKoZIhvcNAQkUMQ4eDAB3AGUAYgBhAHAAaTAhBgkqhkiG9w0BCRUxFAQSVGltZSAxNzk3MjkxMDIxMDM2MIICsQYJKoZIhvcNAQcGoIICojCCAp4CAQAwggKXBgkqhkiG9w0BBwEwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFLAnTUX38EQQ9Zncf8cAnC1UujWqAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQ3T2TVLGgruGk+K4QVGWxVoCCAiBcY+KC554jJeQVsut0Yn7ZURVJbv/Alb5hFK9MPh9VEea3bgYw7w7X5xoTavDhpnp8jb1vcleGRb596FV8YzUZUJSBeLWiY5OWAuEdYilIdjCjq4lzkHNkKx2R7FrHUDqkUqsB2KVZUB21J0kRzO0Fpg0B1/xtSlv++abUftRsx+odEyA9cmcJzyi+MCXnnKyPjYVQU1wrKOMN7bg2rcVDfXYqcbekdBFsG24oNCHLiiajNiuzuedE72Oo0NnYo3bTFVwiU6c2dyC9nIK1eHu9ujTSK0vG6CERV4BOyfjGQMws9HCh09v7VhlIAvpVJoiB0c6nCxRCsYjkHalUDvhivtQPAvneE6cl2b+QI9SN19td7CxrEZhCYIb6RKtHz9Mz62TW6qZ7lpUiFkdPgT8/I0uNWwViYIZAtSPz8W+YCsel/voty7OD86eL6oa05cF6iSpbP/k421M1zig3ktkA3Xeg3QvOjyX2WxxjeTAYHVK0Q2pSSv5mo0q44TgAgb+p9j3e472u2d+yBRYco3zlx+BS3JD+/HCyTkFycr59QRFulHSevhzNQSsPGI/ONFNgDqNQrwROA+jph2qYbbcobeAz5r4XWLvgkiVU/NrtU30v5YOCghCF+m+NVQSwz2fin+ooeeBMCoid+zgXtWOPksMtaeYvsZ6NVDZDHV3bBSDDL046TH+c8Q+miqN310gYQdDOEcyvewKr6oOb6o60ME0wMTANBglghkgBZQMEAgEFAAQg/Tt3TG5l/A/6XEMXeML0ma/tGDL/upWfdSCtD1EfTv8EFHQ8Hm9gqysUhPjnQsh+UTDIE+7tAgInEA=="

    private const val LAT0 = 47.0
    private const val LON0 = 11.0
    private const val STEP = 0.1

    /** Heights in metres: rows from 47.0 N northwards, columns from 11.0 E eastwards. */
    private val GRID = arrayOf(
        doubleArrayOf(1850.0, 2100.0, 2300.0, 2450.0, 2200.0, 1900.0, 1700.0, 1600.0),
        doubleArrayOf(1600.0, 1800.0, 2000.0, 2150.0, 1950.0, 1700.0, 1500.0, 1400.0),
        doubleArrayOf(1200.0, 1000.0, 800.0, 650.0, 900.0, 1300.0, 1100.0, 900.0),
        doubleArrayOf(900.0, 700.0, 600.0, 574.0, 570.0, 560.0, 550.0, 545.0),
        doubleArrayOf(1500.0, 1700.0, 1900.0, 2100.0, 2250.0, 2000.0, 1800.0, 1600.0),
        doubleArrayOf(1300.0, 1500.0, 1700.0, 1800.0, 1900.0, 1750.0, 1600.0, 1400.0),
    )

    /** The height (m) at lat/lon from the grid, null outside it. */
    fun heightAt(lat: Double, lon: Double): Double? {
        val fy = (lat - LAT0) / STEP
        val fx = (lon - LON0) / STEP
        if (fy < 0 || fx < 0 || fy > GRID.size - 1 || fx > GRID[0].size - 1) return null
        val y0 = minOf(floor(fy).toInt(), GRID.size - 2)
        val x0 = minOf(floor(fx).toInt(), GRID[0].size - 2)
        val ty = fy - y0
        val tx = fx - x0
        val south = GRID[y0][x0] * (1 - tx) + GRID[y0][x0 + 1] * tx
        val north = GRID[y0 + 1][x0] * (1 - tx) + GRID[y0 + 1][x0 + 1] * tx
        return south * (1 - ty) + north * ty
    }

    /** Great-circle distance in metres. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371000.0 * asin(sqrt(a))
    }

    private fun num(d: Double) = String.format(Locale.ROOT, "%.1f", d)

    private fun error(msg: String) = "{\"errorMessage\":\"$msg\"}"

    private fun height(query: Map<String, String>): String {
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) return error("lat and lon are required")
        val h = heightAt(lat, lon) ?: return error("No elevation data for $lat, $lon")
        return "{\"result\":[{\"height\":${num(h)}}]}"
    }

    /** The reply to a "latLonCoords=[[lat,lon],...]" body: alts, cumulative dists and the profile's figures. */
    private fun altitudes(body: String): String {
        val start = System.currentTimeMillis()
        val coords = URLDecoder.decode(body.substringAfter("latLonCoords=", ""), "UTF-8")
        val points = Regex("\\[\\s*(-?[0-9.Ee+-]+)\\s*,\\s*(-?[0-9.Ee+-]+)\\s*\\]").findAll(coords)
            .map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }.toList()
        if (points.isEmpty()) return error("No points given")
        val alts = ArrayList<Double>()
        val dists = ArrayList<Double>()
        var length = 0.0
        var gain = 0.0
        var loss = 0.0
        for ((i, p) in points.withIndex()) {
            alts += heightAt(p.first, p.second) ?: return error("No elevation data for ${p.first}, ${p.second}")
            if (i > 0) {
                length += distance(points[i - 1].first, points[i - 1].second, p.first, p.second)
                val d = alts[i] - alts[i - 1]
                if (d > 0) gain += d else loss -= d
            }
            dists += length
        }
        return "{\"result\":{\"alts\":[${alts.joinToString(",") { num(it) }}],\"dists\":[${dists.joinToString(",") { num(it) }}]," +
            "\"length\":${num(length)},\"minAlt\":${num(alts.min())},\"maxAlt\":${num(alts.max())}," +
            "\"gain\":${num(gain)},\"loss\":${num(loss)},\"took\":${System.currentTimeMillis() - start}}}"
    }

    /** The tile source descriptor (a JSON object: "tsUrl", "suffix", "params") the layer lookup answers per layer id. */
    val layers: MutableMap<String, String> = Collections.synchronizedMap(HashMap())

    /** The descriptor the layer lookup answers for a layer id not in [layers]; none: an error. */
    @Volatile var defaultLayer: String? = null

    /** The descriptor of a z/x/y tile server at [tsUrl] whose tile URLs end in [suffix]. */
    fun tileServer(tsUrl: String, suffix: String? = null): String =
        org.json.JSONObject().put("tsUrl", tsUrl).apply { if (suffix != null) put("suffix", suffix) }.toString()

    /** The reply to the built-in layers' tile server lookup: one descriptor per asked layer id. */
    private fun tileServerLookup(rawQuery: String): String {
        val ids = rawQuery.split('&').filter { it.startsWith("ld=") }.map { URLDecoder.decode(it.substring(3), "UTF-8") }
        if (ids.isEmpty()) return error("No layer id given")
        val descriptors = ids.map { layers[it] ?: defaultLayer ?: return error("Unknown layer $it") }
        return "{\"result\":[" + descriptors.joinToString(",") + "]}"
    }

    /** The points as an encoded polyline, each coordinate rounded to 1e-5 degrees as the format has it (the app's own
     *  encoder floors them, which would move the answered points by up to a metre). */
    private fun encodePolyline(points: List<geo2.GeoPoint>): String {
        val sb = StringBuilder()
        val last = IntArray(2)
        for (p in points) for ((k, c) in listOf(p.latitude, p.longitude).withIndex()) {
            val e = Math.round(c * 1e5).toInt()
            var v = (e - last[k]) shl 1
            if (v < 0) v = v.inv()
            last[k] = e
            while (v >= 0x20) { sb.append(((0x20 or (v and 0x1f)) + 63).toChar()); v = v shr 5 }
            sb.append((v + 63).toChar())
        }
        return sb.toString()
    }

    /** The reply to "gpoly=...&tolerance=...": the path with points every tolerance metres along each segment. */
    private fun interpolatePath(body: String): String {
        val form = body.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val step = form["tolerance"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return error("tolerance (m) is required")
        val path = app.geo.PolylineCodec().decodePolyline(form["gpoly"] ?: "") // the path as the app encoded it
        if (path.size < 2) return error("A path of 2 or more points is required")
        val out = ArrayList<geo2.GeoPoint>()
        for ((a, b) in path.zipWithNext()) {
            val d = distance(a.latitude, a.longitude, b.latitude, b.longitude)
            var s = 0.0
            while (s < d) {
                out += geo2.GeoPoint(a.latitude + (b.latitude - a.latitude) * s / d, a.longitude + (b.longitude - a.longitude) * s / d)
                s += step
            }
        }
        out += path.last()
        return org.json.JSONObject().put("result", org.json.JSONObject().put("GPoly", encodePolyline(out))).toString()
    }

    private fun answer(ex: HttpExchange) {
        requests.add(ex.requestURI.toString())
        val query = (ex.requestURI.rawQuery ?: "").split('&').mapNotNull {
            val i = it.indexOf('='); if (i > 0) it.substring(0, i) to URLDecoder.decode(it.substring(i + 1), "UTF-8") else null
        }.toMap()
        val body = when (ex.requestURI.path.removePrefix("/atlogis_web/")) {
            "json/GetHeight", "srtm/getHeight" -> height(query)
            "json/GetAltsForPoints", "srtm/getAltsForPoints" -> altitudes(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            "json/gts", "lds/gts" -> tileServerLookup(ex.requestURI.rawQuery ?: "")
            "json/InterpolatePath" -> interpolatePath(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            else -> null
        }?.toByteArray()
        LocalServer.reply(ex, "application/json", body)
    }

    /** Starts the server once (later calls return the running one) and returns [baseUrl]. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val pass = "webapi-stub".toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply { load(ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), pass) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
            val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val s = HttpsServer.create()
            s.httpsConfigurator = HttpsConfigurator(ssl)
            server = LocalServer.start(s, "/atlogis_web/") { ex -> answer(ex) }
        }
        return baseUrl
    }
}
