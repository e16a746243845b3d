/*
 * Holds the state behind a list screen of stored items: the item list, the sort order, the opened
 * item, the multi-selection and text for the user's location. Subclasses supply the LiveData list
 * and folder access, and the base class sorts and searches that list. Selection works as two id
 * sets: selectedIds for items whose enabled flag is true, and selectedLeafIds for the others plus
 * every item inside a checked enabled one. Distances to the device and to the saved map center are
 * stored on each item as extras, so the distance sort orders can read them back.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.res.Resources
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.geo.DistanceCalculator
import app.geo.LocationFactory
import app.geo.Logger
import app.geo.NetworkUtils
import app.geo.TileBitmapCache
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.WaypointFolderFragment
import geo.search.ReverseGeocoder
import geo2.GeoPoint
import geo2.GeoPoint2
import geo2.StoredItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class ItemListViewModel<T : StoredItem>(app: Application) : AndroidViewModel(app) {
    abstract fun getItemsData(): MutableLiveData<ArrayList<T>>
    val itemSelected = MutableLiveData(false)
    enum class SortOrder {
        Date,
        Name,
        DistanceDeviceLocation,
        DistanceMapCenter,
        TrackLength,
        RouteLength
    }
    /**
     * Key of the item open before the current one, with -1 when there was none; savePosition files
     * the scroll position under this key, so it must be set before savePosition is called.
     */
    private var previousItemId = -1L
    private val positions = HashMap<Long, Int>()
    /**
     * Changing the order re-sorts the current list in place and posts the same list object again
     * so observers redraw; nothing happens while the list value is null.
     */
    var sortOrder: SortOrder = SortOrder.Date
        set(value) {
            field = value

            getItemsData().value?.let {
                sortItems(it, sortOrder)
                getItemsData().value = it
            }
        }
    /**
     * Assigning an item first records the old item's id for savePosition, then updates
     * itemSelected and calls refresh, so subclasses see the new value inside refresh.
     */
    var currentItem: StoredItem? = null
        set(value) {
            previousItemId = field?.id ?: -1
            field = value
            itemSelected.value = value != null
            refresh()
        }
    var checkedIds: Set<Long>? = null
    /**
     * Ids of checked items whose enabled flag is true; their contents go into selectedLeafIds.
     */
    val selectedIds = HashSet<Long>()
    val selectedLeafIds = HashSet<Long>()
    val selectionTitle = MutableLiveData<String?>(null)
    val titleData = MutableLiveData("")
    /**
     * TrackLength, RouteLength and Date all fall back to IdSorter here unless a subclass overrides
     * this; the distance orders rely on the "dist" and "distMapCenter" extras written by
     * updateDistances.
     */
    protected open fun sortItems(items: ArrayList<T>, sortOrder: SortOrder) {
        items.apply {
            sortWith(
                when (sortOrder) {
                    SortOrder.Name -> WaypointFolderFragment.NameSorter()
                    SortOrder.DistanceDeviceLocation -> WaypointFolderFragment.DoubleFieldSorter("dist")
                    SortOrder.DistanceMapCenter -> WaypointFolderFragment.DoubleFieldSorter("distMapCenter")
                    else -> WaypointFolderFragment.IdSorter()
                }
            )
        }
    }/*==============================================================================================
       Stuff related to calculating the distance of items to current device location and current
       map center.
     =============================================================================================*/

    private val mapCenter: GeoPoint
    private var deviceLocation: Location?
    private val locationFormatter: LocationFormatter
    private val resources: Resources = app.resources
    private val helper = DistanceCalculator()

    val locationText = MutableLiveData<String?>(null)

    protected val scope = CoroutineScope(Dispatchers.Main)

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        // The map center is read from micro-degree preference values; if none are saved it is 0,0.
        mapCenter = GeoPoint(
            GeoPoint.fromMicroDegrees(prefs.getInt("map.lat", 0)),
            GeoPoint.fromMicroDegrees(prefs.getInt("map.lon", 0))
        )

        val appContext = app.applicationContext
        deviceLocation = LocationFactory.currentLocation(appContext)
        locationFormatter = CoordFormatFactory.fromPreferences(appContext)

        // Without a device location locationText stays null; online, a null or blank
        // reverse-geocode result falls back to the formatted coordinates.
        deviceLocation?.let {
            if (NetworkUtils.isOnline(appContext)) {
                ReverseGeocoder.reverseGeocode(appContext, it.latitude, it.longitude) { i ->
                    locationText.value =
                        if (i.isNullOrBlank()) locationFormatter.formatLocationWithType(appContext, it, " ")
                        else i
                }
            } else {
                locationText.value = locationFormatter.formatLocationWithType(appContext, it, " ")
            }
        }
    }

    /**
     * Example: leaving item 7 for item 9 sets previousItemId to 7, so savePosition(12) stores 7 to
     * 12, and currentPosition returns 12 once item 7 is current again.
     */
    fun savePosition(position: Int) {
        positions[previousItemId] = position
    }

    /**
     * Applies one toggle: the item is added or removed depending on whether its id is in the new
     * checked set, while an empty set clears everything.
     */
    fun onItemChecked(checkedIds: Set<Long>, item: StoredItem?) {
        if (checkedIds.isEmpty()) {
            selectedIds.clear()
            selectedLeafIds.clear()
            selectionTitle.value = null
        } else {
            item?.apply {
                if (checkedIds.contains(id)) {
                    Logger.logDebug("item selected: $id")
                    // Example: checking an enabled item whose folder holds 3 items adds its id to
                    // selectedIds and 3 ids to selectedLeafIds, so the title shows
                    // formatSelectionCount(3).
                    if (enabled) {
                        selectedIds.add(id)
                        val leafIds =
                            getItemsInFolder(id).map { i -> i.id }
                        selectedLeafIds.addAll(leafIds)
                    } else {
                        selectedLeafIds.add(id)
                    }
                } else {
                    Logger.logDebug("item de-selected: $id")
                    if (enabled) {
                        selectedIds.remove(id)
                        val leafIds =
                            getItemsInFolder(id).map { i -> i.id }
                        selectedLeafIds.removeAll(leafIds.toSet())
                    } else {
                        selectedLeafIds.remove(id)
                    }
                }
            }
            // The title counts only selectedLeafIds, so an empty enabled item adds nothing to the
            // count.
            if (selectedIds.isNotEmpty() || selectedLeafIds.isNotEmpty()) {
                selectionTitle.value =
                    formatSelectionCount(selectedLeafIds.size)
            } else {
                selectionTitle.value = null
            }
        }

        this.checkedIds = checkedIds
    }

    abstract fun formatSelectionCount(count: Int): String

    fun clearSelection() {
        selectedIds.clear()
        selectedLeafIds.clear()
        checkedIds = null
        selectionTitle.value = null
    }

    protected fun updateDistances(items: List<StoredItem>) {
        if (items.isNotEmpty()) {
            // Only items whose enabled flag is false get distances; "dist" is written only when a
            // device location exists, so that sort order may meet items without it.
            items.forEach { item ->
                if (!item.enabled) {
                    val location = getItemLocation(item)

                    deviceLocation?.let {
                        val d = helper.distanceMeters(it, location)
                        item.putExtra("dist", d)
                    }

                    item.putExtra("distMapCenter", helper.distanceMeters(mapCenter, location))
                }
            }
        }
    }

    /**
     * Ids from selectedIds come first, then the ids from selectedLeafIds.
     */
    fun getAllSelectedIds(): ArrayList<Long> {
        val al = ArrayList<Long>()
        al.addAll(selectedIds)
        al.addAll(selectedLeafIds)
        return al
    }

    fun hasLocation(): Boolean = deviceLocation != null

    /**
     * Linear search over the current list; returns null when the list or the id is missing.
     */
    fun findItemById(id: Long): T? {
        getItemsData().value?.let {
            return it.firstOrNull { i -> i.id == id }
        }
        return null
    }

    abstract fun getFolderName(): String

    /**
     * Returns -1 when no position was saved for the current item's id.
     */
    fun currentPosition() = positions[currentItem?.id ?: -1] ?: -1

    abstract fun openFolder(id: Long)
    abstract fun setFilter(filter: String)
    abstract fun reload()
    abstract fun refresh()

    abstract fun renameItem(id: Long, name: String)

    abstract fun getItemLocation(item: StoredItem): GeoPoint2

    abstract fun getItemsInFolder(
        folderId: Long,
        filter: String? = null
    ): List<StoredItem>

    protected fun getResourcesProvider() = resources

    companion object

    /**
     * Built on first access, so screens that never use it do not create it.
     */
    val dataSource: TileBitmapCache by lazy {
        TileBitmapCache(app.applicationContext)
    }
}
