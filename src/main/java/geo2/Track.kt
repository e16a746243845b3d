/*
 * Collects GeoPoints in order and keeps a bounding box that grows to cover every added point.
 */
package geo2

import java.util.ArrayList

class Track {

    val points = ArrayList<GeoPoint>()
    val bounds = BoundingBox()
    private var started = false

    fun addPoint(point: GeoPoint) {
        points += point
        val lat = point.latitude
        val lon = point.longitude
        // The first point seeds a zero-size box at its own position, and each later point extends
        // it.
        if (!started) {
            bounds.setBounds(lat, lon, lat, lon)
            started = true
        } else {
            bounds.extendTo(lat, lon)
        }
    }

    fun addLatLon(lat: Double, lon: Double) = addPoint(GeoPoint(lat, lon))
}
