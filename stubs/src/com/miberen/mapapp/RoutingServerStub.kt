/*
 * A GraphHopper server routes over real roads through every given point in order. This one takes
 * only the first two point parameters and snaps each to the nearest node of its grid, however far
 * away that node is. It then replies with one path, or with two when an alternative exists.
 */
package com.miberen.mapapp

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.PriorityQueue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Stand-in for the app's routing server (the "route?" address, GraphHopper style): on 127.0.0.1, it computes the
 * shortest paths over a small road network that it holds (a 6 x 6 grid of crossings 500 m apart north-east of
 * 47.26 N 11.39 E, some blocks missing) and answers `{"paths":[…]}` with the best route and one alternative, each
 * with distance, time, ascent, descent, the points (lon, lat, elevation) and turn instructions.
 */
object RoutingServerStub {

    private var server: HttpServer? = null

    /** The query strings of the requests answered so far. */
    val requests: MutableList<String> = CopyOnWriteArrayList() // tests read it while the server thread adds

    const val N = 6
    const val LAT0 = 47.26
    const val LON0 = 11.39
    const val DLAT = 0.0045
    const val DLON = 0.0066

    /** The road segments left out of the grid: pairs of node ids (row * N + column). */
    private val missing = setOf(7 to 8, 14 to 20, 15 to 21, 26 to 27, 9 to 15, 22 to 23)

    /** The base URL, ending in "route?". */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/route?"

    fun lat(node: Int) = LAT0 + (node / N) * DLAT
    fun lon(node: Int) = LON0 + (node % N) * DLON
    private fun ele(node: Int) = 580.0 + 12 * (node / N) + 3 * (node % N)

    private fun meters(a: Int, b: Int): Double {
        val dy = (lat(b) - lat(a)) * 111_195.0
        val dx = (lon(b) - lon(a)) * 111_195.0 * cos(Math.toRadians((lat(a) + lat(b)) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private fun neighbours(n: Int): List<Int> {
        val r = n / N
        val c = n % N
        return listOfNotNull(
            if (c > 0) n - 1 else null, if (c < N - 1) n + 1 else null,
            if (r > 0) n - N else null, if (r < N - 1) n + N else null
        ).filter { (minOf(n, it) to maxOf(n, it)) !in missing }
    }

    /** The node nearest to a point. */
    fun nearest(lat: Double, lon: Double): Int =
        (0 until N * N).minByOrNull { (lat(it) - lat) * (lat(it) - lat) + (lon(it) - lon) * (lon(it) - lon) }!!

    /** Dijkstra's shortest path from [a] to [b]; the segments in [penalized] count three times their length. */
    fun shortestPath(a: Int, b: Int, penalized: Set<Pair<Int, Int>> = emptySet()): List<Int>? {
        val dist = DoubleArray(N * N) { Double.MAX_VALUE }
        val prev = IntArray(N * N) { -1 }
        val queue = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
        dist[a] = 0.0
        queue.add(0.0 to a)
        while (queue.isNotEmpty()) {
            val (d, n) = queue.poll()
            if (d > dist[n]) continue
            if (n == b) break
            for (m in neighbours(n)) {
                val w = meters(n, m) * if ((minOf(n, m) to maxOf(n, m)) in penalized) 3 else 1
                if (d + w < dist[m]) {
                    dist[m] = d + w
                    prev[m] = n
                    queue.add(dist[m] to m)
                }
            }
        }
        if (dist[b] == Double.MAX_VALUE) return null
        val path = ArrayList<Int>()
        var n = b
        while (n != -1) { path.add(0, n); n = prev[n] }
        return path
    }

    private fun bearing(a: Int, b: Int) =
        Math.toDegrees(atan2((lon(b) - lon(a)) * cos(Math.toRadians(lat(a))), lat(b) - lat(a)))

    /** The reply path of a node list: speeds 50 (car), 15 (bike) or 5 (foot) km/h. */
    private fun pathJson(path: List<Int>, profile: String): JSONObject {
        // Any profile other than bike or foot gets car speed; GraphHopper rejects a profile that
        // it does not know.
        val speed = when (profile) { "bike" -> 15.0; "foot" -> 5.0; else -> 50.0 } / 3.6
        val coords = JSONArray()
        // Points always come as a GeoJSON coordinate list with elevation. GraphHopper sends an
        // encoded polyline unless points_encoded=false is asked for, and adds elevation only when
        // elevation=true.
        path.forEach { coords.put(JSONArray().put(lon(it)).put(lat(it)).put(ele(it))) }
        val instructions = JSONArray()
        var total = 0.0
        var ascend = 0.0
        var descend = 0.0
        var legStart = 0
        var legSign = 0
        var legText = "Continue"
        fun closeLeg(end: Int) {
            val d = (legStart until end).sumOf { meters(path[it], path[it + 1]) }
            instructions.put(JSONObject().put("text", legText).put("sign", legSign).put("distance", d)
                .put("time", (d / speed * 1000).toLong()).put("interval", JSONArray().put(legStart).put(end)))
        }
        for (i in 0 until path.size - 1) {
            val d = meters(path[i], path[i + 1])
            total += d
            val dz = ele(path[i + 1]) - ele(path[i])
            if (dz > 0) ascend += dz else descend -= dz
            if (i > 0) {
                var turn = bearing(path[i], path[i + 1]) - bearing(path[i - 1], path[i])
                while (turn > 180) turn -= 360
                while (turn < -180) turn += 360
                if (turn > 45 || turn < -45) {
                    closeLeg(i)
                    legStart = i
                    legSign = if (turn > 0) 2 else -2
                    legText = if (turn > 0) "Turn right" else "Turn left"
                }
            }
        }
        closeLeg(path.size - 1)
        instructions.put(JSONObject().put("text", "Arrive at destination").put("sign", 4).put("distance", 0.0)
            .put("time", 0).put("interval", JSONArray().put(path.size - 1).put(path.size - 1)))
        return JSONObject().put("distance", total).put("time", (total / speed * 1000).toLong())
            .put("ascend", ascend).put("descend", descend)
            .put("points", JSONObject().put("type", "LineString").put("coordinates", coords))
            .put("instructions", instructions)
    }

    /** Starts the server once (later calls return the running one) and returns [baseUrl]. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = LocalServer.start(HttpServer.create(), "/route") { ex ->
                val query = ex.requestURI.rawQuery ?: ""
                requests.add(query)
                val params = query.split("&").filter { "=" in it }
                    .map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val points = params.filter { it.first == "point" }.map { p -> p.second.split(",").map { it.trim().toDouble() } }
                val profile = params.firstOrNull { it.first == "profile" }?.second ?: "car"
                val (code, body) = if (points.size < 2) {
                    400 to JSONObject().put("message", "two points are needed")
                } else {
                    val a = nearest(points[0][0], points[0][1])
                    val b = nearest(points[1][0], points[1][1])
                    val best = shortestPath(a, b)
                    if (best == null || a == b) {
                        400 to JSONObject().put("message", "Connection between locations not found")
                    } else {
                        val paths = JSONArray().put(pathJson(best, profile))
                        // An alternative is sent whenever a different path exists, with no request
                        // parameter needed; GraphHopper returns alternatives only when
                        // algorithm=alternative_route is asked for.
                        val alt = shortestPath(a, b, best.zipWithNext { x, y -> minOf(x, y) to maxOf(x, y) }.toSet())
                        if (alt != null && alt != best) paths.put(pathJson(alt, profile))
                        200 to JSONObject().put("paths", paths)
                    }
                }
                LocalServer.reply(ex, "application/json", body.toString().toByteArray(), code)
            }
        }
        return baseUrl
    }
}
