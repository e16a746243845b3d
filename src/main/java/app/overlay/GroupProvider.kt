/*
 * Lets a store that exposes groups serve as a DbItemProvider; items() returns that property on
 * every call.
 */
package app.overlay

import geo2.StoredItem

/** A waypoint store: its folders are its [groups] (a [DbItemProvider] under the name its store uses). */
interface GroupProvider : DbItemProvider {
    val groups: List<StoredItem>

    override fun items(): List<StoredItem> = groups
}
