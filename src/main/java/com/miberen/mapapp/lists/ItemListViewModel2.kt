/*
 * Manages a list of NamedLocation items stored in WaypointStore, with their selection state and
 * screen title. refresh loads the rows whose parentId is the current item's id, or -1 when there
 * is none, on the IO dispatcher. It updates their distances, sorts them and publishes them to
 * itemsData, while titleData shows a loading, empty or blank text. openFolder, renameItem,
 * setFilter and reload write to the store and then call refresh. All of them except setFilter also
 * clear the selection, which is kept in the inherited selectedIds, selectedLeafIds and checkedIds.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import app.bulkdownload.WaypointStore
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.SelectionHolder
import com.miberen.mapapp.StringRes
import geo2.NamedLocation
import geo2.StoredItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import shared.SharedStrings

class ItemListViewModel2(app: Application) : ItemListViewModel<NamedLocation>(app) {

    private val repository = WaypointStore.getOrCompute(app.applicationContext)

    override fun getFolderName(): String = getApplication<Application>().getString(StringRes.folder_name)
    private val itemsData = MutableLiveData<ArrayList<NamedLocation>>()
    override fun getItemsData() = itemsData
    override fun formatSelectionCount(selectionCount: Int): String {
        return getResourcesProvider().getQuantityString(
            PluralResources.waypoints_count,
            selectionCount,
            selectionCount
        )
    }

    /**
     * The folder id is passed as a bound query argument, and sortOrder is passed to the store
     * unchanged.
     */
    override fun getItemsInFolder(folderId: Long, sortOrder: String?): List<NamedLocation> {
        return repository.queryWaypoints("parentId =?", arrayOf(folderId.toString()), sortOrder)
    }

    override fun getItemLocation(item: StoredItem) = toItemModel(item as NamedLocation)

    override fun openFolder(folderId: Long) {
        // With no selected leaf ids, nothing is written and the selection is not cleared.
        if (selectedLeafIds.isEmpty()) return

        val items = repository.loadWaypoints(selectedLeafIds.toLongArray())
        if (items != null) {
            // Each loaded item gets folderId written into lastUsed before one batch update. If
            // loading returns null, nothing is written or refreshed, but the selection is still
            // cleared.
            items.forEach { it.lastUsed = folderId }
            repository.updateWaypoints(items)
            refresh()
        }
        clearSelection()
    }

    override fun renameItem(itemId: Long, newName: String) {
        // Only the name column is written, on the IO dispatcher. refresh and clearSelection run
        // after withContext returns.
        scope.launch {
            withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("name", newName)
                repository.updateValues(itemId, cv)
            }
            refresh()
            clearSelection()
        }
    }

    fun toItemModel(item: NamedLocation) = item.point

    fun updateSelection() {
        itemsData.value?.let {
            val tmpIds = HashSet<Long>()
            it.forEach { wp ->
                when {
                    wp.enabled -> selectedIds.add(wp.id)
                    wp.lastUsed == -1L -> selectedLeafIds.add(wp.id)
                    else -> return@forEach
                }
                tmpIds.add(wp.id)
            }
            // When no item matches, checkedIds, the title and the list stay as they were.
            if (tmpIds.isNotEmpty()) {
                checkedIds = tmpIds
                selectionTitle.value = formatSelectionCount(selectedLeafIds.size)
                refresh()
            }
        }
    }

    override fun setFilter(name: String) {
        // Inserts a new waypoint named after the given text and refreshes the list, without
        // touching the selection.
        val item = WaypointStore.createWaypoint(getApplication<Application>().applicationContext, name)
        repository.insertWaypointRow(item)
        refresh()
    }

    override fun reload() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The selection is read on the IO dispatcher, before the delete.
                val idsForDeletion = getAllSelectedIds()
                // All selected ids are deleted on the IO dispatcher; the leaf ids are then
                // appended to SelectionHolder.removedIds, which is created first when it is null.
                repository.deleteAll(idsForDeletion.toLongArray())
                if (null == SelectionHolder.removedIds) {
                    SelectionHolder.removedIds = arrayListOf()
                }
                selectedLeafIds.forEach {
                    SelectionHolder.removedIds?.add(it)
                }
            }
            refresh()
            clearSelection()
        }
    }

    override fun refresh() {
        scope.launch {
            val ctx = getApplication<Application>().applicationContext
            // Shown until the items of the current folder have been loaded
            titleData.value = ctx.getString(SharedStrings.loading)

            val items = withContext(Dispatchers.IO) {
                // With no current item the query uses -1, which selects the top-level rows.
                val startId = currentItem?.id ?: -1L
                val clustered = repository.queryWaypoints("parentId =?", arrayOf(startId.toString()))
                updateDistances(clustered)
                clustered
            }
            // Only a non-empty result is sorted and clears the title.
            if (items.isNotEmpty()) {
                sortItems(items, sortOrder)
                titleData.value = ""
            } else {
                titleData.value = if (null != currentItem) {
                    ctx.getString(SharedStrings.no_items_to_show_for_folder)
                } else {
                    ctx.getString(StringRes.no_items_to_show)
                }
            }
            // The list is published even when it is empty, after the title has been set.
            itemsData.value = items
        }
    }
}
