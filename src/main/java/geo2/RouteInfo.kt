package geo2

class RouteInfo(id: Long, label: String?) : StoredItem(id, label, false) {
    enum class RouteInfoMode(val value: Int) {
        Legacy(0), Navigable(1);

        companion object
    }

    /**
     * Defaults to Legacy until a mode is set explicitly.
     */
    var mode = RouteInfoMode.Legacy
    var profile: String? = null
    var summary: String? = null
    var level: Int = 0
    var totalDistance: Double = 0.0
    var timeSeconds: Int = 0
    var time: Long = 0
    var navigable = false
    var avoidTolls: Boolean = false
    var avoidHighways = false
    var maneuverCount: Int = 0
    var tracked = false
    var speedLimit: Int = 0

    /** `true` for a folder row (itemType 1) rather than a route. */
    var isFolder = false

    /** Where the route came from (the src column). */
    var source: Int = 0

    /**
     * Id -1 marks a route info that has no stored id yet.
     */
    constructor(label: String?) : this(-1, label)
}
