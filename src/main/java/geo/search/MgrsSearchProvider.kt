/*
 * Parses the whole term as an MGRS grid reference through MgrsConverter and returns one coordinate
 * result titled by the term; any exception from parsing is logged and yields null.
 */
package geo.search

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.geo.MgrsConverter
import geo2.BoundingBox

/**
 * Search provider for MGRS coordinates.
 *
 */
class MgrsSearchProvider : SearchProvider {

    override val isEnabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        try {
            val c = MgrsConverter()
            // Filled by parseCoordinate; index 0 is read as latitude and index 1 as longitude.
            val latlon = DoubleArray(2)
            c.parseCoordinate(searchTerm, latlon)
            val sr = SearchResult("MGRS", searchTerm, latlon[0], latlon[1]).apply {
                category = "Coordinate"
            }
            return listOf(sr)
        } catch (e: Exception) {
            Logger.logException(e)
            return null
        }
    }
}
