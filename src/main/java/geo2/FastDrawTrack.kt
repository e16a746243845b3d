/*
 * Holds a track id and its sections, which callers fill, and derives the bounds on demand.
 */
package geo2

import java.util.ArrayList

/** The simplified outline of a stored track for fast drawing: one [RouteSection] per segment. */
class FastDrawTrack(val trackId: Long) {
    val sections = ArrayList<RouteSection>()

    /** The box around all sections; an empty box when there are none. */
    fun getBbox(): BoundingBox {
        // Recomputed on every call by uniting each section's box into a new one.
        val result = BoundingBox()
        for (section in sections) result.union(section.bbox)
        return result
    }
}
