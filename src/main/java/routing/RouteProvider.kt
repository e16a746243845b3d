package routing

import android.content.Context
import geo2.GeoPoint

/**
 * A routing service the app specifics offer for calculating a route between two points (none is built into the app).
 */
interface RouteProvider {

    /** The kinds of route it calculates, the default first. */
    fun getRouteTypes(ctx: Context): List<RouteType>

    /** Calculates the routes from [start] to [end] (blocking; called off the main thread); throws when it can't. */
    fun calculateRoute(ctx: Context, start: GeoPoint, end: GeoPoint, type: RouteType): RouteResultHolder
}
