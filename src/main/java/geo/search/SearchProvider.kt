/*
 * Defines what a search source offers: a search call, an isEnabled flag that is false unless
 * overridden, and a cancellation check that by default never reports cancelled.
 */
package geo.search

import android.content.Context
import android.location.Location
import geo2.BoundingBox

/** A source of place search results (online service, coordinates parser, local data). */
interface SearchProvider {
    /** Whether the provider answers without a network connection; online services leave it false. */
    val isEnabled: Boolean
        get() = false

    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location? = null): List<SearchResult>?

    fun isCancelled(): Boolean = false
}
