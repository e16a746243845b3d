package routing

/** A kind of route a [RouteProvider] calculates (by car, bike, on foot, …): its provider's id and a label to show. */
data class RouteType(val id: String, val label: String)
