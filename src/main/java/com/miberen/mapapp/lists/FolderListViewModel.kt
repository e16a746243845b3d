/*
 * Shows routes as a folder tree. It loads the routes whose parentId matches the current folder
 * from RouteDatabase, sorts them, and publishes them through itemsData along with a status title.
 * Actions that change data write through the repository, then call refresh and mostly
 * clearSelection. Inside coroutines, database calls run on Dispatchers.IO and LiveData is set back
 * in scope's context, but openFolder and setFilter call the repository directly on the caller's
 * thread.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import app.bulkdownload.RouteDatabase
import app.geo.ComparatorChain
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.StringRes
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.RouteInfo
import geo2.StoredItem
import kotlin.math.sign
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** ViewModel for route folders and route items. */
class FolderListViewModel(app: Application) : ItemListViewModel<RouteInfo>(app) {
    private val repository: RouteDatabase = RouteDatabase.getOrCompute(app.applicationContext)
    private val itemsData = MutableLiveData<ArrayList<RouteInfo>>()
    override fun getItemsData() = itemsData
    private val rootTitle = app.getString(StringRes.routes)

    /**
     * A route with no stored first point is placed at latitude and longitude 0.0.
     */
    override fun getItemLocation(item: StoredItem): GeoPoint2 = repository.getFirstPoint(item.id) ?: GeoPoint(0.0, 0.0)

    fun getFirstSelectedItem(cb: (RouteInfo) -> Unit) {
        // Only the first selected leaf id is used. If getRoute returns null, the callback is never
        // invoked.
        selectedLeafIds.firstOrNull()?.let { id ->
            scope.launch {
                val route = withContext(Dispatchers.IO) { repository.getRoute(id) }
                cb(route ?: return@launch)
            }
        }
    }

    override fun getFolderName(): String = rootTitle

    override fun openFolder(id: Long) {
        // Moves the selected routes under folder id by rewriting their parentId. With an empty
        // selection nothing happens, not even clearing the selection.
        if (selectedLeafIds.isEmpty()) return

        val routes = repository.getRoutesByIdArray(selectedLeafIds.toLongArray())
        if (routes != null) {
            routes.forEach { it.parentId = id }
            repository.updateParentIds(routes)
            refresh()
        }
        // The selection is cleared even when the id lookup returned null and nothing moved.
        clearSelection()
    }

    override fun reload() {
        scope.launch {
            // Deletes every selected id, then reloads the list only after the IO work has
            // finished.
            withContext(Dispatchers.IO) { repository.deleteRoutes(getAllSelectedIds().toLongArray()) }
            refresh()
            clearSelection()
        }
    }

    override fun renameItem(itemId: Long, newName: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("name", newName)
                repository.updateRow(itemId, cv)
            }
            refresh()
            clearSelection()
        }
    }

    fun setItemFlag(id: Long, isChecked: Boolean) {
        scope.launch {
            withContext(Dispatchers.IO) { repository.copyRoute(id, isChecked) }
                .takeIf { it != -1L }?.let {
                refresh()
                clearSelection()
            }
        }
    }

    fun createItem(itemId: Long, name: String, desc: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val cv = ContentValues().apply {
                    put("name", name)
                    put("desc", desc)
                }
                repository.updateRow(itemId, cv)
            }
            refresh()
            clearSelection()
        }
    }

    override fun setFilter(filter: String) {
        // Passes the filter text to createRoute and reloads. Both calls run synchronously.
        repository.createRoute(getApplication<Application>().applicationContext, filter)
        refresh()
    }

    override fun refresh() {
        scope.launch {
            // The loading text stays visible while the query runs. It becomes an empty string if
            // routes were found, or a message otherwise.
            titleData.value = getApplication<Application>().applicationContext
                .getString(res.StringRes.loading)

            val items = withContext(Dispatchers.IO) {
                // The root level, where currentItem is null, is queried as parentId -1.
                val parentId = currentItem?.id ?: -1
                repository.queryRoutes("parentId =?", arrayOf(parentId.toString()), null, null)
                    .also { updateDistances(it) }
            }

            when {
                items.isNotEmpty() -> {
                    sortItems(items, sortOrder)
                    titleData.value = ""
                }

                else -> {
                    val str = when {
                        // Inside a folder the message is the empty-folder text; at the root it is
                        // the no-routes text.
                        currentItem != null -> res.StringRes.empty_folder
                        else -> StringRes.no_routes
                    }
                    titleData.value = getApplication<Application>().applicationContext.getString(str)
                }
            }

            itemsData.value = items
        }
    }

    override fun sortItems(items: ArrayList<RouteInfo>, sortOrder: SortOrder) {
        when (sortOrder) {
            // The chain is built with enabled routes first, then by ascending totalDistance. Other
            // orders go to the base class.
            SortOrder.RouteLength -> items.sortWith(CompositeSortComparator())
            else -> return super.sortItems(items, sortOrder)
        }
    }

    private class FolderFirstComparator : Comparator<RouteInfo> {
        override fun compare(o1: RouteInfo, o2: RouteInfo): Int {
            // Arguments are reversed, so true sorts before false.
            return o2.enabled.compareTo(o1.enabled)
        }
    }

    private class OrderComparator : Comparator<RouteInfo> {
        /**
         * Taking the sign keeps small gaps from collapsing to zero. For example, 3.5 minus 3.2
         * gives 0.3, whose sign is 1, while converting 0.3 straight to an Int would give 0.
         */
        override fun compare(o1: RouteInfo, o2: RouteInfo): Int = (o1.totalDistance - o2.totalDistance).sign.toInt()
    }

    private class CompositeSortComparator : ComparatorChain() {
        init {
            addComparator(FolderFirstComparator())
            addComparator(OrderComparator())
        }
    }

    override fun formatSelectionCount(count: Int): String {
        // count is passed twice: once to pick the plural form and once to fill the number in the
        // text.
        return getResourcesProvider().getQuantityString(PluralResources.route_count, count, count)
    }

    /**
     * Unlike refresh, this applies the filter argument and does not compute distances.
     */
    override fun getItemsInFolder(parentId: Long, filter: String?): List<RouteInfo> =
        repository.queryRoutes("parentId =?", arrayOf(parentId.toString()), filter, null)
}
