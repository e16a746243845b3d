/*
 * Ranks a provider 0 when isEnabled is true and 1 otherwise, so enabled providers sort ahead of
 * disabled ones; the difference of two ranks is always -1, 0 or 1.
 */
package app.search.order

import geo.search.SearchProvider

/**
 * Order of the search providers the app specifics add: those that answer without a network connection first,
 * the online ones after them, each group in its given order.
 */
class ProviderOrder : Comparator<SearchProvider> {
    override fun compare(p0: SearchProvider, p1: SearchProvider): Int = rank(p0) - rank(p1)

    private fun rank(p: SearchProvider): Int = if (p.isEnabled) 0 else 1
}
