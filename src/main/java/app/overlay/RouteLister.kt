/*
 * Lets a store with listRoutes() serve as a DbItemProvider; every items() call delegates to
 * listRoutes().
 */
package app.overlay

import geo2.StoredItem

/** A store whose folders are listed by [listRoutes] (a [DbItemProvider] under the name its store uses). */
interface RouteLister : DbItemProvider {
    fun listRoutes(): List<StoredItem>

    override fun items(): List<StoredItem> = listRoutes()
}
