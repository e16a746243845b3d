package routing

import geo2.RouteResult

/** The routes a [RouteProvider] found between two points, best first; the others are alternatives. */
class RouteResultHolder(val routes: List<RouteResult>)
