/*
 * A SearchResult that equals only other OsmPlace instances which the base class also deems equal.
 */
package app.search

import geo.search.SearchResult

/**
 * Extension to use places from OSM.
 */
internal class OsmPlace(provider: String, name: String, lat: Double, lon: Double, type: String? = null) : SearchResult(provider, name, lat, lon, type) {

    private var sortIndex: Int = -1

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is OsmPlace) return false
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Shifted by 1 from the base hash, so equal places still share a hash.
        return super.hashCode() + 1
    }
}
