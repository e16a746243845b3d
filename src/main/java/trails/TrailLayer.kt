/*
 * A trail overlay needs only a tile server base address, which may be null, and the kind of trail
 * it draws.
 */
package trails

/** The trails of one kind that a trail overlay shows, from a tile server. */
interface TrailLayer {
    val tileBaseUrl: String?
    val trailType: String
}

/** The trails of one kind (e.g. "bikingtrail") from the Waymarked Trails tile server at [tileBaseUrl]. */
class WaymarkedTrailLayer(override val tileBaseUrl: String?, override val trailType: String) : TrailLayer
