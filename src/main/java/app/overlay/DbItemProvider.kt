/*
 * Common listing contract; each store interface here routes items() to its own query.
 */
package app.overlay

import geo2.StoredItem

/** A store that lists its items (e.g. folders) for pickers and spinners. */
interface DbItemProvider {
    fun items(): List<StoredItem>
}
