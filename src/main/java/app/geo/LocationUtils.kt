package app.geo

import android.location.Location
import geo2.GeoPoint

/**
 * helper to convert Location -> GeoPoint, with an optional name
 */
fun Location.fromLocation(name: String?): GeoPoint {
    val p = GeoPoint(latitude, longitude)
    // Null or blank names are not stored as an extra.
    if (name != null && !name.isBlank()) {
        p.putExtra("name", name)
    }
    return p
}

/**
 * helper to apply a Location onto a GeoPoint
 */
fun GeoPoint.applyLocation(loc: Location) {
    set(loc.latitude, loc.longitude)
}
