/*
 * Matches the search term against the place-name index, then looks up the coordinates of each
 * distinct name in the cities table, keeping at most five hits.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.search.PlaceNameIndex
import geo.search.SearchProvider
import geo.search.SearchResult
import geo2.BoundingBox

/**
 * Search provider for the names of the bundled place-name index; each matching name is placed by its entry in the
 * cities database, names without one are left out.
 */
class PlaceNameSearchProvider : SearchProvider {

    override val isEnabled = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        val names = PlaceNameIndex.getInstance(ctx).findMatches(searchTerm).distinct()
        // When no name matches, the result is null; when names match but have no cities row, the
        // result is an empty list.
        if (names.isEmpty()) return null

        val res = ArrayList<SearchResult>()
        try {
            val db = CityDatabase.getInstance(ctx).database
            for (name in names) {
                if (res.size >= 5) break
                // Only the first row of a name is used; use closes the cursor even if reading
                // throws.
                db.query("cities", arrayOf("lat", "lon"), "label = ?", arrayOf(name), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val sr = SearchResult("Place names", name, c.getDouble(0), c.getDouble(1))
                        sr.category = "Place"
                        res.add(sr)
                    }
                }
            }
        } catch (e: Exception) {
            // A database failure is logged, and the results gathered before it are still returned.
            Logger.logException(e)
        }
        return res
    }
}
