/*
 * Lets a store with queryFolders() serve as a DbItemProvider; every items() call runs
 * queryFolders() again.
 */
package app.overlay

import geo2.StoredItem

/** A store whose folders are listed by [queryFolders] (a [DbItemProvider] under the name its store uses). */
interface ItemProvider : DbItemProvider {
    fun queryFolders(): List<StoredItem>

    override fun items(): List<StoredItem> = queryFolders()
}
