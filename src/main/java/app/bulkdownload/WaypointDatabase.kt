package app.bulkdownload

/** The name the tracking service gives the waypoint store. */
typealias WaypointDatabase = WaypointStore
