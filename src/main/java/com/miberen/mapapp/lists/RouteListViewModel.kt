/*
 * Backs a list screen of stored tracks, read from a track database and grouped by parent id.
 * refresh is the hub: it queries the current item's children off the main thread, fills in
 * distances, sorts them, and publishes a status title and the list through LiveData. Each change
 * (rename, move, create, delete) writes to the database and then calls refresh, and most of them
 * also clear the selection.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent

import androidx.lifecycle.MutableLiveData

import app.bulkdownload.TrackDatabase
import app.geo.ComparatorChain
import app.geo.RouteLengthLoader

import com.miberen.mapapp.AppStrings
import com.miberen.mapapp.PluralResources

import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.StoredItem
import geo2.TrackInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.sign

import res.StringRes

class RouteListViewModel(app: Application) : ItemListViewModel<TrackInfo>(app) {

    /**
     * Database handle obtained once from the application context; every query and update in this
     * class goes through it.
     */
    private val database = TrackDatabase.getOrCompute(app.applicationContext)
    private val itemsLiveData = MutableLiveData<ArrayList<TrackInfo>>()
    /**
     * Resolved once at construction, so getFolderName returns the root-folder string whichever
     * folder is open.
     */
    private val title = app.getString(AppStrings.rootFolder)

    override fun getItemsData(): MutableLiveData<ArrayList<TrackInfo>> {
        return itemsLiveData
    }

    override fun getFolderName(): String {
        return title
    }

    override fun openFolder(folderId: Long) {
        // With nothing selected there is nothing to move, and the selection is left as it is.
        if (selectedLeafIds.isEmpty()) return
        // If the query yields null, nothing is updated or refreshed, but the selection is still
        // cleared below.
        val tia = database.queryTrackInfosByIdArray(selectedLeafIds.toLongArray())
        tia?.also { list ->
            list.forEach {
                it.lastUsed = folderId
            }
            database.updateTrackInfos(list)
            refresh()
        }
        clearSelection()
    }

    override fun renameItem(itemId: Long, newName: String) {
        // refresh and clearSelection wait for the IO update, so the reloaded list already shows
        // the new name.
        scope.launch {
            withContext(Dispatchers.IO) {
                val cv = ContentValues()
                cv.put("name", newName)
                database.updateTrack(itemId, cv)
            }

            refresh()
            clearSelection()
        }
    }

    override fun sortItems(list: ArrayList<TrackInfo>, sortOrder: SortOrder) {
        when (sortOrder) {
            // Length order uses the enabled-first and distance chain; every other order is left to
            // the base class.
            SortOrder.TrackLength -> list.sortWith(SortOrders())
            else -> super.sortItems(list, sortOrder)
        }
    }

    /**
     * Runs the loader for the first selected item and opens the route list when it is done.
     *
     * @param ctx `Context`
     * @param segments Flag passed on to the loader.
     */
    fun showSelectedItem(ctx: Context, segments: Boolean) {
        // Only the first selected leaf is shown; with none selected, nothing runs and no activity
        // starts.
        val id = selectedLeafIds.firstOrNull()
        id?.also {
            RouteLengthLoader.storeTrackAsRoute(ctx, it, segments) {
                val intent = Intent(ctx, RouteListActivity::class.java)
                ctx.startActivity(intent)
            }
        }
    }

    fun findItemLocation(item: TrackInfo): GeoPoint2 {
        val gp = database.loadFirstPoint(item.id)
        // A track with no stored first point falls back to latitude and longitude zero.
        return gp ?: GeoPoint(0.0, 0.0)
    }

    override fun setFilter(name: String) {
        val ctx = getApplication<Application>().applicationContext
        // Creates a new track with the given name and reloads; the current list is not filtered
        // here.
        database.createTrack(ctx, name)
        refresh()
    }

    override fun reload() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // Deletes every selected id, not only leaves, before the list is reloaded and the
                // selection cleared.
                database.deleteTracks(getAllSelectedIds().toLongArray())
            }
            refresh()
            clearSelection()
        }
    }

    override fun getItemsInFolder(parentId: Long, orderBy: String?): List<TrackInfo> {
        return database.queryTrackInfos("parentId =?", arrayOf(parentId.toString()), orderBy)
    }

    override fun getItemLocation(item: StoredItem): GeoPoint2 {
        // The cast throws ClassCastException for any StoredItem that is not a TrackInfo.
        return findItemLocation(item as TrackInfo)
    }

    override fun formatSelectionCount(selected: Int): String {
        // The count is passed twice: once to pick the plural form and once as the format argument.
        return getResourcesProvider().getQuantityString(PluralResources.selectionCount, selected, selected)
    }

    override fun refresh() {
        scope.launch {
            val app = getApplication<Application>()
            val ctx = app.applicationContext
            titleData.value = ctx.getString(StringRes.loading)
            val list = withContext(Dispatchers.IO) {
                // At the root, with no current item, children are looked up under parent id -1.
                val parentId = currentItem?.id ?: -1L
                val result = database.queryTrackInfos("parentId =?", arrayOf(parentId.toString()), null)
                // Distances are filled in before sorting, because the length comparator reads
                // getDistance.
                updateDistances(result)
                result
            }
            if (list.isNotEmpty()) {
                sortItems(list, sortOrder)
                titleData.value = ""
            } else {
                // An empty list at the root reports no routes; inside a folder it reports an empty
                // folder.
                titleData.value = if (currentItem == null) {
                    ctx.getString(AppStrings.noRoutes)
                } else {
                    ctx.getString(StringRes.emptyFolder)
                }
            }
            itemsLiveData.value = list
        }
    }

    /**
     * Puts enabled tracks first: with entry1 enabled and entry2 not, 0 - 1 gives -1, so entry1
     * sorts ahead; equal flags give 0.
     */
    private class FoldersFirstComparator : Comparator<TrackInfo> {
        override fun compare(entry1: TrackInfo, entry2: TrackInfo): Int {
            val e1 = if (entry1.enabled) 1 else 0
            val e2 = if (entry2.enabled) 1 else 0
            return e2 - e1
        }
    }

    private class TrackLengthComparator : Comparator<TrackInfo> {
        override fun compare(ti1: TrackInfo, ti2: TrackInfo): Int {
            // The sign keeps fractional gaps: 1.2 minus 1.6 is -0.4, which toInt alone would turn
            // into 0, but its sign gives -1, so the shorter track sorts first.
            return (ti1.getDistance() - ti2.getDistance()).sign.toInt()
        }
    }

    /**
     * Registers the enabled-first comparator before the length comparator.
     */
    private class SortOrders : ComparatorChain() {
        init {
            addComparator(FoldersFirstComparator())
            addComparator(TrackLengthComparator())
        }
    }
}
