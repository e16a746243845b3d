package geo2

import java.util.ArrayList

/** The simplified outline of a stored track for fast drawing: one [RouteSection] per segment. */
class FastDrawTrack(val trackId: Long) {
    val sections = ArrayList<RouteSection>()
}
