package app.geo

import android.location.Location

/**
 * A class for formatting location coordinates.
 */
abstract class CoordinateFormatter : InputValidator(), DoubleFormatter {

    /**
     * Format the first 2 location coords = latitude and longitude.
     *
     * @param loc The location to format.
     * @return The formatted coordinates.
     */
    open fun formatLocation(loc: Location): String {
        // Altitude and other location fields are left out.
        return format(loc.latitude, loc.longitude)
    }
}
