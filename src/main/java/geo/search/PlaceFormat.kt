/*
 * Reverse-geocodes a point by passing on its latitude and longitude.
 */
package geo.search

import geo2.GeoPoint2

fun ReverseGeocoder.format(gp: GeoPoint2): String? {
    return reverseGeocode(gp.latitude, gp.longitude)
}
