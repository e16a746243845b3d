package routing

/**
 * A routing service the app specifics offer for calculating a route between two points (none is built into the app).
 */
interface RouteProvider
