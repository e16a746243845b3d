package geo.search

/** Turns a latitude/longitude into an address text, or null when none is found. */
interface ReverseGeocoder {
    fun reverseGeocode(lat: Double, lon: Double): String?
}
