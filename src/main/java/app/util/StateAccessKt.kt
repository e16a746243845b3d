/*
 * Reads a RouteHolder's data as a Route, or Route.EMPTY if it is anything else.
 */
package app.util

import g4.Route
import v4.RouteHolder

val RouteHolder.routeOrDefault: Route
    get() {
        return data as? Route ?: Route.EMPTY
    }
