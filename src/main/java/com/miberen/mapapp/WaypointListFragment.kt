/*
 * Shows the waypoints of one folder as a checkable list and runs actions on the checked rows.
 * loadItems queries the waypoint store on an IO coroutine and adds a distance from the last known
 * location to rows without the enabled flag. It then builds a new adapter and re-sorts it by the
 * current sort order. The requestCode taken from the host intent sets the choice mode and picks
 * the action-mode callback: 0 gives the full action menu, any other value gives a single Choose
 * action. The selection sets kept by the base class, the adapter and the tracking binder are
 * shared by all handlers. The binder exists only between onResume and onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Filter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.ui.WaypointListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import com.google.android.material.snackbar.Snackbar
import app.bulkdownload.RouteDatabase
import app.bulkdownload.WaypointStore as WaypointManager
import app.dialog2.AlertDialogFragment
import app.dialog2.DbItemsFragment as ExportDialogFragment
import app.dialog2.FolderSelectDialogFragment
import app.dialog2.NameInputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.RouteInfo
import geo2.StoredItem
import org.json.JSONException
import res.ResStrings
import sync.SyncClient
import app.photogrid.ExportUploadTask
import app.geo.DeviceUtils as ActivityUtils
import app.geo.DialogHelper
import app.geo.navigateToLocation
import app.geo.showLocationInMaps
import app.geo.Logger

/**
 * Lists defined waypoints.
 */
open class WaypointListFragment : WaypointFolderFragment(StringRes.LAYOUT_WAYPOINT_LIST), NameInputDialog.OnNameEnteredListener, FolderSelectDialogFragment.FolderSelectListener, Filter.FilterListener {

    /**
     * refreshOnResume lives in the companion, so it is shared by every instance. The next onResume
     * of any instance consumes it.
     */
    companion object {
        private var refreshOnResume: Boolean = false
        /**
         * Menu ids passed as the first list to FolderActionModeCallback: 1 save to track, 6 map, 7
         * navigate, 202 move.
         */
        private val ACTION_IDS = arrayListOf(1, 6, 7, 202)

        /** Can be set from outside to trigger a refresh on the next resume. */
        fun setRefreshPending(refresh: Boolean) {
            // Only onResume reads the flag, and it clears it there.
            refreshOnResume = refresh
        }
    }

    /** Callback for actions on selected items. **/
    interface ItemActionListener {
        fun onItemsSelected(selectedItems: List<NamedLocation>)
        /**
         * Called by sendSelection in pick mode with the checked rows, even when that list is
         * empty.
         */
        fun onWaypointsPicked(selectedItemIDs: ArrayList<NamedLocation>?)
        /** The search results chosen in a results list embedded in the host (SearchResultsFragment). */
        fun onSearchResultsOpen(results: ArrayList<geo.search.SearchResult>)
    }

    /**
     * Null until the first loadItems finishes, and replaced by a new instance on every load, so
     * every use goes through a safe call.
     */
    private var adapter: WaypointListAdapter? = null

    /**
     * Taken from the host intent's "req_code" extra in onCreate, default 0. A value of 1 also
     * switches the list to single choice and lets a tap on a row without the enabled flag go
     * straight to the host.
     */
    private var requestCode = 0

    /**
     * Stored in onCreateView and reused when loadItems builds the adapter, so loadItems must not
     * reach its UI part before onCreateView.
     */
    private lateinit var inflater: LayoutInflater

    /**
     * Created anew in every onResume and unbound in onPause. SelectionActionCallback dereferences
     * it with !!, so action mode must only start while the fragment is resumed.
     */
    private var trackingBinder: TrackingServiceBinder? = null

    /**
     * Assigned in onCreate from the application context, so any method that touches the store must
     * run after onCreate.
     */
    private lateinit var wpMan: WaypointManager

    /** Picking for a host screen: the host takes the chosen waypoints ([ItemActionListener]). */
    private val isPickMode get() = activity is ItemActionListener

    /** The checked waypoints: the base keeps them as [StoredItem]s; this list holds only [NamedLocation] rows. */
    @Suppress("UNCHECKED_CAST")
    private val selectedWaypoints get() = selectedItems as ArrayList<NamedLocation>

    /**
     * Returns -1 while no adapter exists yet.
     */
    open fun positionOf(item: NamedLocation): Int = adapter?.getPositionById(item.id) ?: -1

    /**
     * Only NamedLocation rows are shown here, so the cast of the base-class item holds for rows
     * from this list.
     */
    override fun editItem(item: StoredItem) = openEditor(item as NamedLocation)

    /**
     * Sends the checked ids and item type 0 to the export dialog. Nothing happens when nothing is
     * checked, and the dialog is shown only through showDialogIfAlive.
     */
    private fun showExportDialog() {
        val selectedItems = selectedItemIds
        if (selectedItems.isNotEmpty()) {
            val fragment = ExportDialogFragment()
            fragment.arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", selectedItems.toLongArray())
            }
            DialogHelper.showDialogIfAlive(activity, fragment)
        }
    }

    /**
     * Same as showExportDialog but adds the export_only flag, so the dialog gets that mode with
     * the same ids.
     */
    private fun showExportOnlyDialog() {
        val selectedItems = selectedItemIds
        if (selectedItems.isNotEmpty()) {
            val fragment = ExportDialogFragment()
            fragment.arguments = Bundle().apply {
                putBoolean("export_only", true)
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", selectedItems.toLongArray())
            }
            DialogHelper.showDialogIfAlive(activity, fragment)
        }
    }

    /**
     * In pick mode the host receives the list as is, null or empty included. Otherwise the map
     * activity named by the app specifics is opened only when at least one waypoint is given.
     */
    private fun sendSelection(selected: ArrayList<NamedLocation>?) {
        val activity = activity
        if (isPickMode) {
            if (activity is ItemActionListener) {
                activity.onWaypointsPicked(selected)
            }
        } else {
            if (selected != null && selected.size > 0) {
                // tell the MapActivity to set it's position to the record and set zoom
                val intent = Intent(activity, MapAppSpecificsProvider.getSpecifics(context).mapActivityClass())
                intent.action = Intent.ACTION_VIEW
                // The map activity reads this what/ids pair to center and zoom on the given
                // waypoints.
                intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                intent.putExtra("wps_ids", StoredItem.toIdArray(selected))
                startActivity(intent)
            }
        }
    }

    private fun showOnMap(d: NamedLocation) = d.showLocationInMaps(requireActivity())

    private fun navigateTo(d: NamedLocation) = d.navigateToLocation(requireActivity())

    /**
     * Returns silently when there is no binder or its service is not connected. A true result from
     * startGoto closes this screen: in pick mode only this fragment is removed from the host,
     * otherwise the whole activity finishes.
     */
    private fun saveWaypointToTrack(d: NamedLocation) {
        val service = trackingBinder?.service ?: return

        val act = activity
        if (TrackingStarter.startGoto(act, service, d)) {
            if (isPickMode) {
                act?.supportFragmentManager?.beginTransaction()?.remove(this@WaypointListFragment)?.commit()
            } else {
                act?.finish()
            }
        }
    }

    /**
     * Deletes on the IO dispatcher and records the ids in SelectionHolder.removedIds, creating
     * that list on first use. The coroutine scope is not tied to the fragment, so the UI part runs
     * only if the activity is still usable.
     */
    private fun deleteItems(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                wpMan.deleteAll(ids)

                if (SelectionHolder.removedIds == null) SelectionHolder.removedIds = arrayListOf()
                ids.forEach { SelectionHolder.removedIds?.add(it) }
            }

            /* For the UI operations we need an 'ui-alive' activity. */
            val activity: FragmentActivity? = activity
            if (activity != null && ActivityUtils.isActivityUsable(activity)) {
                // Choices and both selection sets are cleared before rows are removed, because
                // removing rows shifts the positions that the checks refer to.
                listView.clearChoices()
                selectedFolders.clear()
                selectedItems.clear()
                ids.forEach { id ->
                    val d = adapter?.findItemById(id) as NamedLocation?
                    adapter?.remove(d)
                }
                // One notify after all removals instead of one per id.
                adapter?.notifyDataSetChanged()
                updateActionModeTitle()
            }
        }
    }

    /**
     * Open so subclasses can route editing elsewhere. The editor receives the id under "wpId".
     */
    open fun openEditor(item: NamedLocation) {
        val intent = Intent(activity, EditWaypointActivity::class.java)
        intent.putExtra("wpId", item.id)
        startActivity(intent)
    }

    /**
     * Null while no adapter exists yet.
     */
    override fun getItemAt(position: Int): NamedLocation? = adapter?.getItem(position) as NamedLocation?

    override fun getItemPosition(item: StoredItem): Int {
        return positionOf(item as NamedLocation)
    }

    override fun loadItemsByIds(ids: LongArray?): ArrayList<NamedLocation>? {
        return wpMan.loadWaypoints(ids)
    }

    /**
     * Returns the rows whose parentId matches, ordered by itemType descending and then by name.
     * For example, parentId 42 is bound as the string "42".
     */
    override fun loadChildItems(parentId: Long): ArrayList<NamedLocation> {
        return wpMan.queryWaypoints(
            "parentId =?",
            arrayOf(parentId.toString()),
            "itemType DESC, name"
        )
    }

    /**
     * n is passed both as the plural quantity and as the format argument. For example, 3 selects
     * the plural form and fills in "3".
     */
    override fun formatCount(n: Int): String = resources.getQuantityString(PluralResources.ITEM_COUNT, n, n)

    /**
     * Writes the chosen folder id into lastUsed of every checked item, saves them and reloads the
     * list before ending action mode. With nothing checked it does nothing.
     */
    override fun onFolderConfirmed(folderId: Long) {
        if (selectedItems.isEmpty()) return
        selectedItems.forEach { it.lastUsed = folderId }
        wpMan.updateWaypoints(selectedWaypoints)
        reloadList()
        finishActionMode()
    }

    /**
     * Same query as loadChildItems, ordered by itemType and then by name.
     */
    override fun getItems(folderId: Long): List<NamedLocation> = loadChildItems(folderId)

    /**
     * Needs exactly two waypoints: the first is the start and the second the end. Any other count,
     * or null, opens nothing.
     */
    protected fun startCalcRoute(selected: ArrayList<NamedLocation>?) {
        if (selected == null || selected.size != 2) return
        val intent = Intent(activity, com.miberen.mapapp.route.CalcRouteFragmentActivity::class.java)
        intent.putExtra("start.gp", selected[0].point)
        intent.putExtra("end.gp", selected[1].point)
        startActivity(intent)
    }

    /**
     * Shows the loading text while the query runs on IO. Distances are added only when a last
     * location exists, and only to rows whose enabled flag is off. If the activity is gone when
     * the query returns, the results are dropped and the loading text stays.
     */
    override fun loadItems(selection: String, selectionArgs: Array<String>, callback: ReloadCallback?) {
        CoroutineScope(Dispatchers.Main).launch {
            tvEmpty.setText(ResStrings.LOADING)
            val list = withContext(Dispatchers.IO) {
                val items: ArrayList<NamedLocation> = wpMan.queryWaypoints(selection, selectionArgs)
                val loc = getLastLocationOrNull()
                if (loc != null && items.isNotEmpty()) {
                    items.forEach {
                        if (!it.enabled) it.putExtra("length", loc.distanceTo(it.location))
                    }
                }
                items
            }

            /* For the UI operations we need an 'ui-alive' activity. */
            val activity: FragmentActivity? = activity
            if (activity != null && ActivityUtils.isActivityUsable(activity)) {
                updateLocationLabel()
                // A fresh adapter is built on each load, with the current location for its
                // distance display and this fragment as listener.
                adapter = WaypointListAdapter(activity, inflater, list).apply {
                    setLocation(getLastLocationOrNull())
                    setListener(this@WaypointListFragment)
                }
                listView.adapter = adapter
                // The new adapter is re-sorted by the stored sortOrder, so a reload keeps the
                // user's chosen order.
                sortAdapter(adapter, sortOrder)
                // The callback runs after the adapter is attached and sorted, so it sees the final
                // rows.
                callback?.onComplete()
                tvEmpty.setText(initialEmptyTextResId)
            }
        }
    }

    /** Overwritten to sort the adapter again, if calling reload. **/
    override fun reloadList() {
        // After the base reload, the adapter is sorted again by the same sortOrder.
        super.reloadList()
        sortAdapter(adapter, sortOrder)
    }

    /**
     * A requestCode of 0 gives the full action menu. Any other value gives ShowSelectedCallback
     * with its single Choose action.
     */
    override fun createActionModeCallback(): ActionMode.Callback = if (requestCode == 0) {
        SelectionActionCallback()
    } else {
        ShowSelectedCallback()
    }

    /**
     * Code 120 creates a waypoint with the entered name. Code 201 renames the single waypoint
     * whose id is passed. Any other code returns without reloading.
     */
    override fun onNameEntered(requestCode: Int, name: String?, ids: LongArray?, data: Bundle?) {
        when (requestCode) {
            120 -> {
                Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
                val d = WaypointManager.createWaypoint(requireActivity(), name!!)
                wpMan.insertWaypointRow(d, false)
            }

            201 -> {
                // Renaming requires exactly one id. For a null or multi-id call the method returns
                // before reloadList.
                if (ids == null || ids.size != 1) return
                val d = wpMan.findWaypoint(ids[0])
                if (d != null) {
                    d.label = name!!
                    wpMan.updateAndNotify(d)
                }
            }

            else -> return
        }

        reloadList()
    }

    /**
     * Acts only on RESULT_OK and this one request code. It deletes the ids found in "sel.items",
     * and any exception during that is logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            16711715 -> {
                if (data == null) return
                try {
                    val selected = data.getLongArrayExtra("sel.items")
                    if (selected != null && selected.isNotEmpty()) {
                        deleteItems(selected)
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, which uses requestCode to set the choice mode.
        activity?.intent?.let { i -> requestCode = i.getIntExtra("req_code", 0) }
        wpMan = WaypointManager.getOrCompute(requireContext().applicationContext)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // In pick mode only Add stays always visible. Add-from-coordinates, New waypoint and Sort
        // move to the overflow. Select all is always in the overflow.
        menu.add(100, 104, 0, StringRes.MENU_ADD).setIcon(DrawableIds.IC_ADD).setShowAsAction(if (isPickMode) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 105, 0, StringRes.MENU_ADD_FROM_COORDS).setIcon(DrawableIds.IC_ADD_FROM_COORDS).setShowAsAction(if (isPickMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 120, 0, StringRes.MENU_NEW_WAYPOINT).setIcon(DrawableIds.IC_NEW_WAYPOINT).setShowAsAction(if (isPickMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Submenu items 131 to 133 map to sort orders 0, 1 and 2 in onOptionsItemSelected.
        val sortMenu = menu.addSubMenu(100, 130, 0, StringRes.MENU_SORT)
        sortMenu.add(0, 131, 0, StringRes.SORT_BY_NAME)
        sortMenu.add(0, 132, 0, ResStrings.SORT_BY_DATE)
        sortMenu.add(0, 133, 0, StringRes.SORT_BY_DISTANCE)
        sortMenu.item.setIcon(DrawableIds.IC_SORT)
        sortMenu.item.setShowAsAction(if (isPickMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(100, 108, 0, StringRes.MENU_SELECT_ALL).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listRoot = super.onCreateView(inflater, container, savedInstanceState)
        this.inflater = inflater
        // Single choice only for requestCode 1; every other code allows multiple checks.
        listView.choiceMode = if (requestCode == 1) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_MULTIPLE
        return listRoot
    }

    /**
     * Only an empty result changes the text; any other count leaves it as it is.
     */
    override fun onFilterComplete(count: Int) {
        if (count == 0) {
            tvEmpty.text = getString(StringRes.NO_RESULTS)
        }
    }

    /**
     * With requestCode 1, a tap on a row without the enabled flag is handed to the host
     * WaypointListFragmentActivity. Every other tap goes to the base handling.
     */
    override fun onItemClick(a: AdapterView<*>, v: View, position: Int, id: Long) {
        val item = adapter?.getItem(position) as NamedLocation?
        if (item != null && !item.enabled && requestCode == 1) {
            val activity = activity
            if (activity is WaypointListFragmentActivity) {
                activity.addWaypoint(item)
            }
        } else {
            super.onItemClick(a, v, position, id)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            104 -> {
                WizardLauncher.requestImportFile(requireActivity())
                true
            }

            105 -> {
                val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                activity?.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
                true
            }

            // Checks every row and files it by its enabled flag: rows with the flag go to
            // selectedFolders, the rest to selectedItems.
            108 -> {
                for (i in 0 until listView.count) {
                    val itm = listView.getItemAtPosition(i) as NamedLocation
                    if (itm.enabled) selectedFolders.add(itm) else selectedItems.add(itm)
                    listView.setItemChecked(i, true)
                }
                updateActionModeTitle()
                true
            }

            // Sort order 0 sorts by name, 1 by date and 2 by distance, matching the submenu
            // labels.
            131 -> {
                sortAdapter(adapter, 0)
                true
            }

            132 -> {
                sortAdapter(adapter, 1)
                true
            }

            133 -> {
                sortAdapter(adapter, 2)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // The binder is unbound here and a new one is built on the next resume.
        trackingBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()
        trackingBinder = TrackingServiceBinder(requireContext())
        // A pending refresh closes any open action mode and clears the flag, so it fires only
        // once.
        if (refreshOnResume) {
            finishActionMode()
            refreshOnResume = false
        }
    }

    /**
     * Offers only action 20, which hands the checked waypoints to a WaypointListFragmentActivity
     * host. It reports false when nothing is checked.
     */
    inner class ShowSelectedCallback : BaseActionCallback() {

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false
            return when (item.itemId) {
                20 -> {
                    val activity = activity
                    if (activity is WaypointListFragmentActivity) {
                        activity.finishWithWaypoints(selectedWaypoints)
                    }
                    true
                }

                else -> false
            }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Shown always, since it is this mode's only action.
            menu.add(0, 20, 0, ResStrings.CHOOSE).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }
    }

    /**
     * Defines the list view action mode callback.
     */
    inner class SelectionActionCallback : FolderActionModeCallback(ACTION_IDS, listOf(1, 6, 7, 10)) {
        /**
         * The base callback gets the click first. handleItemClick runs only when the base returns
         * false.
         */
        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean = super.onActionItemClicked(actionMode, item) || handleItemClick(actionMode, item)

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // createActionModeCallback builds this callback only for requestCode 0, so that path
            // shows the Select label.
            menu.add(0, 0, 0, if (requestCode == 0) StringRes.SELECT else ResStrings.CHOOSE).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // The Details action depends on a boolean resource.
            if (resources.getBoolean(BoolResources.SHOW_DETAILS_ACTION)) {
                menu.add(0, 10, 0, ResStrings.DETAILS).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            // Save to track is offered only while no routing is active. This needs the binder
            // created in onResume.
            if (TrackingStarter.isNotRouting(trackingBinder!!.service)) {
                menu.add(0, 1, 0, StringRes.SAVE_TO_TRACK).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(0, 202, 0, "${getString(StringRes.MENU_MOVE)}\u2026").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 200, 0, ResStrings.ADD_ALL).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // Submenu 8 holds Rename (201) and Edit coordinates (9).
            menu.addSubMenu(0, 8, 0, "${getString(StringRes.RENAME)}\u2026").apply {
                add(0, 201, 0, StringRes.RENAME).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                add(0, 9, 0, StringRes.EDIT_COORDINATES).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(0, 4, 0, StringRes.EXPORT_ONLY).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, StringRes.EXPORT).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 6, 0, StringRes.MAP).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 7, 0, StringRes.NAVIGATE).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 11, 0, ResStrings.route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 15, 0, R.string.createRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(0, 21, 0, R.string.uploadToSync).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(0, 22, 0, R.string.showSyncJson).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

            return true
        }

        /**
         * Returns false with nothing checked. Actions that need a single waypoint act on the first
         * checked one.
         */
        private fun handleItemClick(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            return when (item.itemId) {
                0 -> {
                    // With requestCode 0 the selection goes through sendSelection. Otherwise a
                    // WaypointListFragmentActivity host finishes with it.
                    if (requestCode == 0) {
                        sendSelection(selectedWaypoints)
                    } else if (activity is WaypointListFragmentActivity) {
                        (activity as WaypointListFragmentActivity).finishWithWaypoints(selectedWaypoints)
                    }
                    true
                }

                9 -> {
                    // Edit coordinates opens the coordinates screen for the first checked
                    // waypoint, passing its id as "wp.id".
                    val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                    intent.putExtra("wp.id", selectedItems.first().id)
                    startActivity(intent)
                    true
                }

                10 -> {
                    val intent = Intent(activity, EditWaypointActivity::class.java)
                    intent.putExtra("wpId", selectedItems.first().id)
                    startActivity(intent)
                    true
                }

                6 -> {
                    showOnMap(selectedWaypoints.first())
                    true
                }

                7 -> {
                    navigateTo(selectedWaypoints.first())
                    true
                }

                // Opens the move dialog. Its confirmation arrives in onFolderConfirmed.
                202 -> {
                    showMoveDialog(selectedItems, getString(StringRes.MOVE_TITLE))
                    true
                }

                5 -> {
                    showExportDialog()
                    true
                }

                4 -> {
                    showExportOnlyDialog()
                    true
                }

                1 -> {
                    saveWaypointToTrack(selectedWaypoints.first())
                    true
                }

                // On IO, names the route after the first and last labels and orders the points
                // with NearestNeighborPath. It inserts the route only when that order is non-null.
                // For example, labels A, B and C give "A - C". The route list opens only if the
                // fragment is still added.
                15 -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        val created = withContext(Dispatchers.IO) {
                            val items = selectedWaypoints
                            val routesDb = RouteDatabase.getOrCompute(context!!)
                            val routeInfo = RouteInfo("${items.first().label} - ${items.last().label}")
                            val ptAgg = items.map { it.point }
                            val points = NearestNeighborPath().sortByNearest(ArrayList(ptAgg))
                            if (points != null) {
                                routesDb.insertRoute(routeInfo, points)
                                true
                            } else {
                                false
                            }
                        }
                        if (created && isAdded) {
                            val intent = Intent(activity, P2PRouteListFragmentActivity::class.java)
                            startActivity(intent)
                        }
                    }
                    false
                }

                // With one waypoint and a known location, the route starts at the current
                // location, using id -1 for it. Otherwise the whole selection is passed, and
                // startCalcRoute opens nothing unless it holds exactly two.
                11 -> {
                    val wps = selectedWaypoints
                    val loc = getLastLocationOrNull()
                    if (wps.size == 1 && loc != null) {
                        val start = NamedLocation(-1L, getString(ResStrings.CURRENT_LOCATION), loc, -1)
                        startCalcRoute(arrayListOf(start, wps[0]))
                    } else {
                        startCalcRoute(wps)
                    }
                    true
                }

                12 -> {
                    val act = activity ?: return true
                    val wps = selectedWaypoints
                    if (wps.size == 2) {
                        AppHelper.showRouteCalculation(act, wps[0], wps[1])
                    } else if (wps.size == 1) {
                        val loc = getLastLocationOrNull()
                        if (loc != null) {
                            val start = NamedLocation(-1L, getString(ResStrings.CURRENT_LOCATION), loc, -1)
                            AppHelper.showRouteCalculation(act, start, wps[0])
                        }
                    }
                    true
                }

                14 -> {
                    val act = activity!!
                    val id = selectedItems.first().id
                    val task = ExportUploadTask(act)
                    task.execute(id)
                    true
                }

                // Exports the first checked waypoint as JSON and sends it. The returned global id
                // is stored in the row's global_id column and shown in an indefinite Snackbar. A
                // JSONException is logged.
                21 -> {
                    try {
                        val item = selectedItems.first()
                        val id = item.id
                        val itemJson = wpMan.exportJson(id)
                        val client = SyncClient(requireContext())
                        client.sendItem(requireActivity(), ResourceIds.SYNC_CONTAINER, itemJson, object : SyncClient.GlobalIdResultListener() {
                            override fun onGlobalId(globalId: Long) {
                                val values = ContentValues()
                                values.put("global_id", globalId)
                                wpMan.updateValues(id, values)

                                Snackbar.make(listRoot, "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
                            }
                        })
                    } catch (e: JSONException) {
                        Logger.logException(e)
                    }
                    true
                }

                // All checked ids are exported into one JSON value.
                22 -> {
                    // Show the JSON of the selected waypoints in a dialog
                    val itemJson = wpMan.exportJson(*selectedItems.map { wp -> wp.id }.toLongArray())
                    val act = activity
                    val dialog = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", "Waypoint Sync JSON")
                    args.putString("msg", itemJson.toString())
                    dialog.arguments = args
                    DialogHelper.showDialogIfAlive(act, dialog)
                    true
                }

                23 -> {
                    val fragment = ExportDialogFragment()
                    fragment.arguments = Bundle().apply {
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", selectedItemIds.toLongArray())
                    }
                    DialogHelper.showDialogIfAlive(activity, fragment)
                    true
                }

                24 -> {
                    val fragment = ExportDialogFragment()
                    fragment.arguments = Bundle().apply {
                        putBoolean("export_only", true)
                        putInt("dbItemType", 0)
                        putLongArray("dbItemIDs", selectedItemIds.toLongArray())
                    }
                    DialogHelper.showDialogIfAlive(activity, fragment)
                    true
                }

                else -> false
            }
        }

        /**
         * Choose and both export actions need at least one check. Edit coordinates and Details
         * need exactly one. Create route needs more than one. Route needs two, or one while a last
         * location is known.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            // enable/disable menu items
            val selectedItemsCount = selectedItems.size
            setMenuItemEnabled(menu, 0, selectedItemsCount > 0)
            setMenuItemEnabled(menu, 5, selectedItemsCount > 0)
            setMenuItemEnabled(menu, 4, selectedItemsCount > 0)
            setMenuItemEnabled(menu, 9, selectedItemsCount == 1)
            setMenuItemEnabled(menu, 15, selectedItemsCount > 1)
            setMenuItemEnabled(menu, 11, selectedItemsCount == 2)
            // This second call sets the final state of item 11.
            setMenuItemEnabled(menu, 11, selectedItemsCount == 2 || (selectedItemsCount == 1 && getLastLocationOrNull() != null))
            setMenuItemEnabled(menu, 10, selectedItemsCount == 1)

            return true
        }
    }
}
