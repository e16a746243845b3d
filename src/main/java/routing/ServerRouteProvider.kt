/*
 * Calculates routes over HTTP on the calling thread. calculateRoute appends both points, the
 * profile and flags for plain coordinates, instructions, elevation and alternatives to baseUrl,
 * sends a GET and reads the JSON reply. parseRoutes turns each entry of its paths array into a
 * RouteResult, and turnOf maps each instruction's sign to a TurnType. A reply other than 200
 * becomes an IOException.
 */
package routing

import android.content.Context
import geo2.GeoPoint
import geo2.RouteInfo
import geo2.RouteInstruction
import geo2.RouteInstruction.TurnType
import geo2.RouteResult
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's routing service (the "route?" address of [com.miberen.mapapp.AtlUrlBuilder] id 7): asks it for the
 * routes between two points (best first, then alternatives) with their path, elevation and turn instructions.
 * The system property "mapapp.routing.url" points it at another server (a stand-in).
 */
class ServerRouteProvider(private val baseUrl: String) : RouteProvider {

    /**
     * A fixed list with car first, so the view model picks car when no earlier type is kept; each
     * id becomes the profile parameter.
     */
    override fun getRouteTypes(ctx: Context): List<RouteType> =
        listOf(RouteType("car", "Car"), RouteType("bike", "Bike"), RouteType("foot", "Foot"))

    override fun calculateRoute(ctx: Context, start: GeoPoint, end: GeoPoint, type: RouteType): RouteResultHolder {
        // baseUrl must end where parameters may follow, since they are appended directly. Doubles
        // print with a dot in any locale, for example 55.67,12.56.
        val url = baseUrl + "point=${start.latitude},${start.longitude}&point=${end.latitude},${end.longitude}" +
                "&profile=${type.id}&points_encoded=false&instructions=true&elevation=true&algorithm=alternative_route"
        val con = URL(url).openConnection() as HttpURLConnection
        // Ten seconds to connect and thirty to read; either expiry throws out of this method.
        con.connectTimeout = 10000
        con.readTimeout = 30000
        try {
            val code = con.responseCode
            // The error stream may be null. Any missing body becomes an empty string, and a blank
            // body becomes an empty JSON object.
            val body = (if (code == 200) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            // A 500 with body {"message":"x"} throws IOException("x"), and one with an empty body
            // throws "HTTP 500". A 200 whose body isn't JSON throws in the line above.
            if (code != 200) throw IOException(json.optString("message", "HTTP $code"))
            return RouteResultHolder(parseRoutes(json, start, end, type))
        } finally {
            con.disconnect()
        }
    }

    companion object {

        /** The routes of a reply `{"paths":[{distance, time, ascend, descend, points:{coordinates:[[lon,lat,ele]…]}, instructions:[…]}]}`. */
        fun parseRoutes(json: JSONObject, start: GeoPoint, end: GeoPoint, type: RouteType): List<RouteResult> {
            val paths = json.optJSONArray("paths") ?: return emptyList()
            val routes = ArrayList<RouteResult>()
            for (i in 0 until paths.length()) {
                val p = paths.getJSONObject(i)
                // A path without points.coordinates throws JSONException, so no route of the reply
                // is returned.
                val coords = p.getJSONObject("points").getJSONArray("coordinates")
                val contour = ArrayList<GeoPoint>(coords.length())
                for (k in 0 until coords.length()) {
                    val c = coords.getJSONArray(k)
                    // The constructor gets index 1, then index 0, then elevation as a float:
                    // [12.5, 55.7, 30] gives 55.7, 12.5, 30f, and a two-number entry gets 0f.
                    contour.add(GeoPoint(c.getDouble(1), c.getDouble(0), if (c.length() > 2) c.getDouble(2).toFloat() else 0f))
                }
                val instructions = ArrayList<RouteInstruction>()
                val ins = p.optJSONArray("instructions")
                if (ins != null) for (k in 0 until ins.length()) {
                    val o = ins.getJSONObject(k)
                    instructions.add(RouteInstruction().apply {
                        text = o.optString("text")
                        length = o.optDouble("distance", 0.0)
                        time = o.optLong("time")
                        turn = turnOf(o.optInt("sign"))
                        // An interval's first two numbers become index and endIndex; an interval
                        // with fewer than two numbers throws JSONException.
                        o.optJSONArray("interval")?.let { index = it.getInt(0); endIndex = it.getInt(1) }
                    })
                }
                val info = RouteInfo(null).apply {
                    mode = RouteInfo.RouteInfoMode.Navigable
                    navigable = true
                    profile = type.id
                    totalDistance = p.optDouble("distance", 0.0)
                    time = p.optLong("time")
                    // Dividing by 1000 truncates: 125000 and 125999 both give 125.
                    timeSeconds = (time / 1000).toInt()
                    maneuverCount = instructions.size
                }
                routes.add(RouteResult(info, listOf(GeoPoint(start), GeoPoint(end)), contour, instructions))
            }
            return routes
        }

        /** The turn of a service instruction sign (-3 sharp left … 3 sharp right, 4 arrival, 5 via point, 6 roundabout, ±7 keep, -98/8 U-turn). */
        fun turnOf(sign: Int): TurnType = when (sign) {
            -98 -> TurnType.UTurn
            -8 -> TurnType.UTurn
            -7 -> TurnType.KeepLeft
            -3 -> TurnType.TurnSharpLeft
            -2 -> TurnType.TurnLeft
            -1 -> TurnType.TurnSlightLeft
            // Sign 2 gives TurnRight and 6 gives UseRoundabout; any sign not listed, such as 9,
            // gives Undefined.
            0 -> TurnType.Continue
            1 -> TurnType.TurnSlightRight
            2 -> TurnType.TurnRight
            3 -> TurnType.TurnSharpRight
            4 -> TurnType.Finish
            5 -> TurnType.ViaReached
            6 -> TurnType.UseRoundabout
            7 -> TurnType.KeepRight
            8 -> TurnType.UTurnRight
            else -> TurnType.Undefined
        }
    }
}
