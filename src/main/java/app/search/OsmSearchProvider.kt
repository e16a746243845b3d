/*
 * Turns a search term into a nearby-search query centered on the device location or the map
 * center, then fetches and parses it through BaseSearchProvider.
 */
package app.search

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.geo.GeoMath
import geo.search.SearchResult
import geo2.BoundingBox
import java.net.URLEncoder
import java.util.Locale

internal class OsmSearchProvider : BaseSearchProvider() {

    private fun buildSearchUrl(lat: Double, lon: Double, t: String, xt: Int): String {
        val lang = Locale.getDefault().language

        val gm = GeoMath.calc

        // The host comes from the mapapp.nearby.url system property when set. Only t is
        // URL-encoded, because the coordinates, numbers and language code are appended as they
        // are.
        val sb = StringBuilder(System.getProperty("mapapp.nearby.url", "https://tc2.search.example") + "/ops/searchNearby")
            .append("?lat=").append(gm.formatCoord(lat))
            .append("&lon=").append(gm.formatCoord(lon))
            .append("&xt=").append(xt)
            .append("&lang=").append(lang)
            .append("&limit=25&autoExpand=5")

        sb.append("&t=").append(URLEncoder.encode(t, "UTF-8"))

        return sb.toString()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<SearchResult>? {
        // A blank term returns null rather than an empty list, and no request is made.
        if (searchTerm.isBlank()) return null

        val gp = searchCenter(mapViewBounds, location)
        val q = buildSearchUrl(gp.latitude, gp.longitude, searchTerm, 5000)

        Logger.logMessage("op query: $q")
        return fetchResults(q)
    }
}
