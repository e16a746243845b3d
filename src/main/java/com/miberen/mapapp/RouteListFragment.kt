/*
 * Lists the routes stored in RouteDatabase within the folder browser inherited from
 * WaypointFolderFragment, and dispatches menu and selection actions to dialogs, other activities
 * and database writes. Loading goes through LoaderManager: loadItems and reloadRoutes restart
 * loader 0 with a Bundle, onCreateLoader turns it into a PlacesLoader, and onLoadFinished adds
 * distances, fills and sorts the adapter, then calls the stored ReloadCallback. Multi-selection
 * actions go through the inner RouteActionModeCallback, whose handleAction uses either the first
 * selected id or all of them. Renaming with a description, deleting and copying run their database
 * calls on Dispatchers.IO inside coroutines and continue on the main thread. onCreate must run
 * before routeMan is used, onActivityCreated before the adapter or loaderMan is used, and the
 * tracking binder exists only between onResume and onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import com.miberen.mapapp.ui.P2PRouteListAdapter
import com.miberen.mapapp.wizard.WizardLauncher
import com.google.android.material.snackbar.Snackbar
import app.bulkdownload.RouteDatabase
import app.dialog2.ConfirmDialogFragment
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.FolderSelectDialogFragment
import app.dialog2.NameInputDialog
import geo2.ListItem
import geo2.RouteInfo
import geo2.StoredItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.StringRes
import sync.SyncClient
import util.AccessChecker
import app.geo.DialogHelper
import app.geo.Logger
import java.io.File
import java.io.FileWriter

/**
 * Fragment to list and handle routes.
 */
class RouteListFragment : WaypointFolderFragment(StringResIds.routes),
    LoaderManager.LoaderCallbacks<ArrayList<RouteInfo>?>,
    FolderSelectDialogFragment.FolderSelectListener,
    NameInputDialog.OnNameEnteredListener, EnterMultiTextDialogFragment.EnterMultiTextListener {

    /**
     * Assigned in onCreate from RouteDatabase.getOrCompute. The database calls in this class go
     * through it, so using it before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var routeMan: RouteDatabase
    /**
     * Created in onActivityCreated only when an activity is attached. onLoadFinished,
     * onLoaderReset, reloadList and the sort menu items all read it.
     */
    private lateinit var adapter: P2PRouteListAdapter
    /**
     * Recreated in each onResume and unbound in onPause, so it is null before the first resume.
     * onCreateActionMode dereferences it with !!, while trackRoute uses ?. and silently does
     * nothing without a bound service.
     */
    private var trackingBinder: TrackingServiceBinder? = null

    /**
     * Set only by loadItems and invoked at the end of each onLoadFinished. reloadRoutes does not
     * replace it, so a load started there still notifies the last listener given to loadItems.
     */
    private var reloadCallback: ReloadCallback? = null

    /**
     * Set in onActivityCreated. Both loadItems and reloadRoutes restart loader id 0, so a newer
     * request replaces the loader from an earlier one.
     */
    private lateinit var loaderMan: LoaderManager

    /**
     * Sent under key "ob" with each loader restart. It is separate from sortOrder, which re-sorts
     * the adapter after loading.
     */
    private val loaderSortOrder = "_id DESC"

    /**
     * The cast means only RouteInfo items can be edited here; any other StoredItem throws
     * ClassCastException.
     */
    override fun editItem(item: StoredItem) {
        RouteDialogs.showRouteDialog(this, item as RouteInfo, 1)
    }

    /**
     * position is an index into the adapter's current list, which is replaced on each
     * onLoadFinished.
     */
    override fun getItemAt(position: Int): RouteInfo {
        return adapter.getItem(position) as RouteInfo
    }

    override fun getItemPosition(item: StoredItem): Int {
        return adapter.getPositionById(item.id)
    }

    /**
     * Children of the folder come back ordered by itemType descending, then by name. A null result
     * from queryRoutes is passed through, and getItems turns it into an empty list.
     */
    override fun loadChildItems(folderId: Long): ArrayList<RouteInfo>? {
        return routeMan.queryRoutes(
            "parentId =?",
            arrayOf(folderId.toString()),
            "itemType DESC, name",
            null
        )
    }

    /**
     * The count serves both to pick the plural form and as the format argument, e.g. 3 selects the
     * "other" form and renders the number 3.
     */
    override fun formatCount(quantity: Int): String = resources.getQuantityString(PluralResources.routes, quantity, quantity)

    /**
     * Distances are added only when both the route list and a last known location exist. In that
     * case only routes whose enabled flag is false get a "length" extra, and the adapter receives
     * the location. Otherwise the adapter keeps whatever location it held before.
     */
    override fun onLoadFinished(loader: Loader<ArrayList<RouteInfo>?>, routes: ArrayList<RouteInfo>?) {
        // calculate the distance from the last location to the first point of each route, if available
        var l = getLastLocationOrNull()
        if (routes != null && l != null) {
            for (route in routes) {
                if (!route.enabled) {
                    val p = routeMan.getFirstPoint(route.id)
                    if (p != null) {
                        val loc = Location("")
                        loc.latitude = p.latitude
                        loc.longitude = p.longitude
                        l = getLastLocationOrNull()!!
                        // Location.distanceTo returns metres as a Float. For example, a first
                        // point about 1 km from the device stores roughly 1000f under "length".
                        route.putExtra("length", l.distanceTo(loc))
                    }
                }
            }
            l = getLastLocationOrNull()!!
            adapter.setLocation(l)
        }

        updateLocationLabel()
        adapter.setItems(routes)
        // Sorting runs after setItems, so newly loaded rows follow the sortOrder kept by the base
        // class rather than the loader's "_id DESC" order.
        sortAdapter(adapter, sort = sortOrder)
        updateLocationLabel()

        // Called last, so the listener sees the list already filled and sorted.
        reloadCallback?.onComplete()
    }

    /**
     * An empty selection returns before anything changes, so there is no reload and action mode
     * stays open. Otherwise every selected item gets the new parentId in memory, but only
     * RouteInfo entries are written through updateParentIds.
     */
    override fun onFolderConfirmed(folderId: Long) {
        with(selectedItems) {
            if (isEmpty()) return
            for (i in this) {
                i.parentId = folderId
            }
        }
        routeMan.updateParentIds(selectedItems.filterIsInstance<RouteInfo>())

        // The list reloads before action mode ends, so the moved rows disappear from the current
        // folder view.
        reloadList()
        finishActionMode()
    }

    /**
     * A null or empty array returns null instead of running a query with an empty id list.
     */
    override fun loadItemsByIds(itemIDs: LongArray?): List<RouteInfo>? =
        if (itemIDs == null || itemIDs.isEmpty()) null else routeMan.getRoutesByIds(itemIDs.toList())

    /**
     * The selection, its arguments and the fixed ordering travel to PlacesLoader in the Bundle
     * under "wc", "wa" and "ob". The listener is stored first so that the resulting onLoadFinished
     * can call it.
     */
    override fun loadItems(
        selection: String,
        selectionArgs: Array<String>,
        listener: ReloadCallback?
    ) {
        reloadCallback = listener
        val args = Bundle()
        args.putString("wc", selection)
        args.putStringArray("wa", selectionArgs)
        args.putString("ob", loaderSortOrder)
        loaderMan.restartLoader(0, args, this)
    }

    /**
     * The adapter is re-sorted after the base class reload so the current sortOrder stays applied.
     */
    override fun reloadList() {
        super.reloadList()
        sortAdapter(adapter, sort = sortOrder)
    }

    override fun createActionModeCallback(): ActionMode.Callback = RouteActionModeCallback()

    override fun getItems(folderId: Long): List<RouteInfo> = loadChildItems(folderId).orEmpty()

    /**
     * Only action code 1 is handled. values[0] is stored as "name" and values[1] as "desc" on the
     * row whose id comes from extra "ret.itemId". Bundle.getLong yields 0 when that key is absent.
     */
    override fun onMultiTextEntered(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 1 && values.isNotEmpty()) {
            val routeId = extra.getLong("ret.itemId")
            // This scope is created per call and is not tied to the fragment's lifecycle, so the
            // coroutine can finish after the fragment is detached. The isAdded check below guards
            // that case.
            CoroutineScope(Dispatchers.Main).launch {
                val updated = withContext(Dispatchers.IO) {
                    val cv = ContentValues()
                    cv.put("name", values[0])
                    cv.put("desc", values[1])
                    routeMan.updateRow(routeId, cv)
                }
                if (!isAdded) return@launch
                // The list is refreshed and the toast shown only when updateRow reports success.
                if (updated) {
                    listView.clearChoices()
                    reloadRoutes()
                    finishActionMode()
                    // Asks the window to hide the soft keyboard the text dialog may have left
                    // open.
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    Toast.makeText(activity, StringResIds.routeUpdated, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * A null name does nothing. Rename requires exactly one id; any other action code, or a wrong
     * id count, returns without reloading. ACTION_ID_NEW_FOLDER shows the name as a toast and
     * passes it to createRoute. Both handled paths end in reloadList.
     */
    override fun onNameEntered(actionCode: Int, name: String?, ids: LongArray?, extra: Bundle?) {
        name ?: return
        if (actionCode != ACTION_ID_NEW_FOLDER) {
            if (actionCode != ACTION_ID_RENAME || ids == null || ids.size != 1) return
            val values = ContentValues()
            values.put("name", name)
            routeMan.updateRow(ids[0], values)
        } else {
            Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
            routeMan.createRoute(requireContext(), name)
        }
        reloadList()
    }

    /**
     * Restarts the loader for the routes of the current folder.
     */
    private fun reloadRoutes() {
        // With no current folder (-1) only the ordering is sent, so no parentId filter is applied.
        // For folder 42 the loader gets "parentId=?" with ["42"].
        val args = Bundle()
        args.putString("ob", loaderSortOrder)
        if (currentFolderId != -1L) {
            args.putString("wc", "parentId=?")
            args.putStringArray("wa", arrayOf(currentFolderId.toString()))
        }
        loaderMan.restartLoader(0, args, this)
    }

    /**
     * Checked rows are cleared first, then the loader is restarted, then action mode is closed.
     */
    private fun clearSelectionAndReload() {
        listView.clearChoices()
        reloadRoutes()
        finishActionMode()
    }

    /**
     * The deletion and the removedIds bookkeeping both run on the IO dispatcher. The UI is touched
     * only if the fragment is still attached when they finish.
     */
    private fun deleteSelectedRoutes(routeIds: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                routeMan.deleteRoutes(routeIds)
                // The shared SelectionHolder.removedIds list is created lazily on first delete and accumulates
                // ids across calls.
                if (SelectionHolder.removedIds == null) {
                    SelectionHolder.removedIds = ArrayList()
                }
                for (id in routeIds) {
                    SelectionHolder.removedIds!!.add(id)
                }
            }
            if (!isAdded) return@launch
            clearSelectionAndReload()
            Toast.makeText(activity, StringResIds.routesDeleted, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns false and shows the full-version dialog when the app is not the full version, and
     * also returns false when detached. Otherwise it returns the AccessChecker result using
     * REQUEST_CODE_BULK_DOWNLOAD, the same request code that onActivityResult answers by opening
     * the bulk download dialog.
     */
    private fun ensureTrackingPermission(trackId: Long): Boolean {
        val act = activity ?: return false
        return if (!AppHelper.isFullVersion(act.application)) {
            AppHelper.showFullVersionDialog(act)
            false
        } else {
            AccessChecker.checkAccess(act, trackId, REQUEST_CODE_BULK_DOWNLOAD)
        }
    }

    /**
     * Show a confirm dialog for copying the route
     */
    private fun showCopyConfirm(routeId: Long) {
        // A missing route still produces the dialog, with an empty label in the message.
        val route = routeMan.getRoute(routeId)

        val dlg = ConfirmDialogFragment()
        val args = Bundle()
        // The same code is set as the dialog action and as the target request code. The answer
        // therefore arrives in onActivityResult under ACTION_CODE_COPY_ROUTE_TOGGLE, where
        // "res.cb.state" and the "com.miberen.mapapp.ptbundle" bundle carrying routeId are read
        // back.
        args.putInt("action", ACTION_CODE_COPY_ROUTE_TOGGLE)
        args.putString("msg", getString(StringResIds.copyRouteQuestion, route?.label ?: ""))
        args.putString("bt.pos.txt", getString(android.R.string.copy))
        args.putString("cb.text", getString(StringResIds.copyRouteCheckbox))
        val extra = Bundle()
        extra.putLong("routeId", routeId)
        args.putBundle("com.miberen.mapapp.ptbundle", extra)
        dlg.arguments = args
        dlg.setTargetFragment(this, ACTION_CODE_COPY_ROUTE_TOGGLE)
        DialogHelper.showInParent(this, dlg)
    }

    /**
     * This intent differs from the one in viewRoutesOnMap only in the "com.miberen.view.what"
     * value and in carrying a single id. FLAG_ACTIVITY_SINGLE_TOP lets an already-top map activity
     * receive it through onNewIntent instead of a new instance being created.
     */
    private fun editRoute(routeId: Long) {
        val intent = Intent(activity, MapAppSpecificsProvider.getSpecifics(context).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(
            "com.miberen.view.what",
            "com.miberen.edit.route"
        )
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
    }

    /**
     * Show all waypoints of the route with the given id
     * @param routeId the route id
     */
    private fun openRoutePoints(routeId: Long) {
        // The route is passed under "route_id", the same key the instructions screen receives.
        val intent = Intent(activity, P2PRoutePointListActivity::class.java)
        intent.putExtra("route_id", routeId)
        startActivity(intent)
    }

    /**
     * Show export dialog for multiple items.
     */
    private fun showExportDialog(ids: LongArray) {
        // The ids are spread into the varargs parameter, so the selection is exported together.
        RouteDialogs.showExportDialog(requireActivity(), *ids)
    }

    /**
     * Show export dialog for a single item.
     */
    private fun showExportDialogForItem(routeId: Long) {
        RouteDialogs.showExportDialogForItem(requireActivity(), routeId)
    }

    private fun openRouteDetails(routeId: Long) {
        val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
        // The details screen gets an array under "routeIds", holding only this one id.
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
    }

    private fun isTwoPane() = resources.getBoolean(ColorResIds.twoPane)

    private fun viewRoutesOnMap(trackIds: LongArray) {
        if (isTwoPane()) {
            activity
        }

        // All given ids are forwarded under "routeIds", so a multi-selection shows every selected
        // route on the map.
        val intent = Intent(activity, MapAppSpecificsProvider.getSpecifics(context).getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra(
            "com.miberen.view.what",
            "com.miberen.view.route"
        )
        intent.putExtra("routeIds", trackIds)
        startActivity(intent)
    }

    private fun trackRoute(routeId: Long) {
        trackingBinder?.service?.let { trackingService ->
            with(TrackingStarter) {
                // The map is opened and this screen closed only when startRouting succeeds. In
                // two-pane mode the fragment is removed rather than finishing the host activity.
                // Nothing happens if the service is not bound yet.
                if (startRouting(requireActivity(), trackingService, routeId)) {
                    viewRoutesOnMap(longArrayOf(routeId))
                    if (isTwoPane()) {
                        DialogHelper.removeFragment(this@RouteListFragment)
                    } else {
                        activity?.finish()
                    }
                }
            }
        }
    }

    /**
     * If no activity is attached the method returns without creating the adapter or loaderMan,
     * leaving both lateinit fields unset. The adapter reports back to this fragment through
     * setListener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.activity?.let {
            adapter = P2PRouteListAdapter(it, it.layoutInflater)
            listView.setAdapter(adapter)
            adapter.setListener(this)
            loaderMan = LoaderManager.getInstance(this)
        } ?: return
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_CODE_BULK_DOWNLOAD -> {
                // An "_id" of -1 means no route was returned, and then no dialog is shown.
                val routeId = intent!!.getLongExtra("_id", -1)
                if (routeId != -1L) {
                    showBulkDownloadDialog(routeId)
                }
            }

            ACTION_CODE_COPY_ROUTE_TOGGLE -> {
                // A missing intent or checkbox extra counts as false. A missing bundle leaves
                // routeId null, so no copy is made.
                val copyAll = intent?.getBooleanExtra("res.cb.state", false) ?: false
                val extra = if (intent?.hasExtra("com.miberen.mapapp.ptbundle") == true) {
                    intent.getBundleExtra("com.miberen.mapapp.ptbundle")
                } else null
                val routeId = extra?.run {
                    getLong("routeId")
                }
                routeId?.let { id ->
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            routeMan.copyRoute(id, copyAll)
                        }

                        // Runs on the main thread after the IO copy finishes, refreshing the list
                        // and closing action mode.
                        clearSelectionAndReload()
                    }
                }
            }

            REQUEST_CODE_DELETE_ITEMS -> {
                try {
                    // The ids are taken from the selection at the time the confirmation returns,
                    // and any failure is only logged.
                    deleteSelectedRoutes(selectedItemIds.toLongArray())
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        routeMan = RouteDatabase.getOrCompute(requireContext())
    }

    /**
     * The loader id is not checked; any id gets a PlacesLoader built from the args bundle.
     */
    override fun onCreateLoader(loaderId: Int, args: Bundle?): Loader<ArrayList<RouteInfo>?> {
        return PlacesLoader(requireContext(), args)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        with(menu.add(MENU_GROUP, ACTION_ID_CREATE_ROUTE_WIZARD, 0, StringResIds.routeWizard)) {
            setIcon(DrawableIds.icWizard)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        with(menu.add(MENU_GROUP, ACTION_ID_NEW_FOLDER, 0, StringResIds.newFolder)) {
            setIcon(DrawableIds.icNewFolder)
            // In two-pane layouts the new-folder and sort entries move to the overflow menu to
            // save action bar space.
            setShowAsAction(
                if (isTwoPane()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
        }

        with(menu.addSubMenu(MENU_GROUP, ACTION_ID_SORT_ROUTE, 0, StringResIds.sortBy)) {
            add(Menu.NONE, ACTION_ID_SORT_ROUTE_NAME, 0, StringResIds.sortByName)
            add(Menu.NONE, ACTION_ID_SORT_ROUTE_MOST_RECENT, 0, StringRes.sortByMostRecent)
            add(Menu.NONE, ACTION_ID_SORT_ROUTE_NEAREST, 0, StringResIds.sortByDistance)
            // item here is the submenu's own MenuItem, so the icon and show-as-action apply to the
            // "sort by" entry and not to its children.
            with(item) {
                setIcon(DrawableIds.icSort)
                setShowAsAction(
                    if (isTwoPane()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM
                )
            }
        }
    }

    override fun onLoaderReset(loader: Loader<ArrayList<RouteInfo>?>) {
        // Clearing the adapter drops references to the data of the reset loader.
        adapter.setItems(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        return when (itemId) {
            ACTION_ID_CREATE_ROUTE_WIZARD -> {
                WizardLauncher.importGeoData(requireActivity())
                true
            }

            ACTION_ID_CALC_ROUTE -> {
                val intent = Intent(activity, CalcRouteFragmentActivity::class.java)
                startActivity(intent)
                true
            }

            ACTION_ID_SORT_ROUTE_NAME -> {
                // Sort code 0 is used for name and 1 for most recent; distance uses
                // SORT_ORDER_LOCATION_DISTANCE.
                sortAdapter(adapter, 0)
                true
            }

            ACTION_ID_SORT_ROUTE_MOST_RECENT -> {
                sortAdapter(adapter, 1)
                true
            }

            ACTION_ID_SORT_ROUTE_NEAREST -> {
                sortAdapter(adapter, SORT_ORDER_LOCATION_DISTANCE)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the binder created in onResume. After this, trackingBinder still points to
        // the unbound instance until the next resume replaces it.
        trackingBinder?.unbind()
    }

    override fun onResume() {
        super.onResume()

        updateLocationLabel()

        trackingBinder = TrackingServiceBinder(requireContext())

        // The flag lives in the companion object and is cleared after one reload, so a single
        // request from elsewhere triggers one reload in whichever instance resumes next.
        if (reloadOnResume) {
            reloadList()
            reloadOnResume = false
        }
    }

    /**
     * Show the bulk download dialog for the given route.
     */
    private fun showBulkDownloadDialog(routeId: Long) {
        // The route id is passed under "trackOrRouteId" and the dialog is shown through
        // DialogHelper in this fragment's parent.
        with(BulkDownloadDialogFragment()) {
            val args = Bundle()
            args.putInt("type", 1)
            args.putLong("trackOrRouteId", routeId)
            arguments = args
            DialogHelper.showInParent(this@RouteListFragment, this)
        }
    }

    companion object {
        private const val MENU_GROUP = 101

        /**
         * Request codes and menu ids occupy separate spaces, so ACTION_CODE_COPY_ROUTE_TOGGLE
         * sharing 2 with ACTION_ID_TRACK_ROUTE, and REQUEST_CODE_BULK_DOWNLOAD sharing 16 with
         * ACTION_ID_BULK_DOWNLOAD, does not clash.
         */
        private const val ACTION_CODE_COPY_ROUTE_TOGGLE = 2
        private const val REQUEST_CODE_BULK_DOWNLOAD = 16
        private const val REQUEST_CODE_DELETE_ITEMS = 16711715

        private const val ACTION_ID_NEW_FOLDER = 120
        private const val ACTION_ID_CREATE_ROUTE_WIZARD = 300
        private const val ACTION_ID_CALC_ROUTE = 301

        private const val ACTION_ID_SORT_ROUTE = 130
        private const val ACTION_ID_SORT_ROUTE_NAME = 131
        private const val ACTION_ID_SORT_ROUTE_MOST_RECENT = 132
        private const val ACTION_ID_SORT_ROUTE_NEAREST = 133

        private const val ACTION_ID_VIEW_ON_MAP = 1
        private const val ACTION_ID_TRACK_ROUTE = 2
        private const val ACTION_ID_MORE_ITEM_ACTIONS = 3
        private const val ACTION_ID_EDIT_ITEM = 4
        private const val ACTION_ID_OPEN_ROUTE_POINTS = 5
        private const val ACTION_ID_COPY_ROUTE = 7
        private const val ACTION_ID_EXPORT = 11
        private const val ACTION_ID_EXPORT_SINGLE = 12
        private const val ACTION_ID_SHOW_ROUTE_DETAILS = 14
        private const val ACTION_ID_BULK_DOWNLOAD = 16
        private const val ACTION_ID_SHOW_INSTRUCTIONS = 17
        private const val ACTION_ID_SEND_ROUTE = 18
        private const val ACTION_ID_SHOW_ROUTE_ID = 19
        private const val ACTION_ID_SHOW_PREFERENCES = 20
        private const val ACTION_ID_ROUTE_CONTOUR = 21
        private const val ACTION_ID_DELETE_ITEMS = 200
        private const val ACTION_ID_RENAME = 201
        private const val ACTION_ID_MOVE_TO_FOLDER = 202

        /**
         * Passed as the first list to FolderActionModeCallback. The second list adds rename, edit
         * and route points, and leaves out export, move to folder, bulk download and instructions.
         */
        private val ITEM_ACTION_IDS = listOf(
            ACTION_ID_TRACK_ROUTE,
            ACTION_ID_SHOW_ROUTE_DETAILS,
            ACTION_ID_MORE_ITEM_ACTIONS,
            ACTION_ID_COPY_ROUTE,
            ACTION_ID_EXPORT,
            ACTION_ID_EXPORT_SINGLE,
            ACTION_ID_MOVE_TO_FOLDER,
            ACTION_ID_BULK_DOWNLOAD,
            ACTION_ID_SHOW_INSTRUCTIONS
        )

        /**
         * Shared by all instances of this fragment because it sits in the companion object.
         */
        private var reloadOnResume = false

        fun setReloadOnResume(value: Boolean) {
            reloadOnResume = value
        }
    }

    /**
     * Action mode callback implementation for routes.
     */
    private inner class RouteActionModeCallback : FolderActionModeCallback(
        ITEM_ACTION_IDS,
        listOf(
            ACTION_ID_TRACK_ROUTE,
            ACTION_ID_MORE_ITEM_ACTIONS,
            ACTION_ID_RENAME,
            ACTION_ID_EDIT_ITEM,
            ACTION_ID_OPEN_ROUTE_POINTS,
            ACTION_ID_COPY_ROUTE,
            ACTION_ID_EXPORT_SINGLE,
            ACTION_ID_SHOW_ROUTE_DETAILS
        )
    ) {

        /**
         * handleAction runs only when the base folder callback has not consumed the click.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return super.onActionItemClicked(mode, item) || handleAction(mode, item)
        }

        /**
         * The menu is built once per action mode. The track entry is added only if the service is
         * idle at that moment, and trackingBinder!! requires that onResume has already run.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            with(menu.add(Menu.NONE, ACTION_ID_VIEW_ON_MAP, 0, StringResIds.viewOnMap)) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            val trackingService = trackingBinder!!.service
            if (TrackingStarter.isIdleState(trackingService)) {
                with(menu.add(Menu.NONE, ACTION_ID_TRACK_ROUTE, 0, StringResIds.trackRoute)) {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                }
            }

            with(menu.add(Menu.NONE, ACTION_ID_SHOW_ROUTE_DETAILS, 0, StringRes.details)) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            with(menu.add(Menu.NONE, ACTION_ID_MOVE_TO_FOLDER, 0, getString(StringResIds.moveToFolder) + "…")) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            with(menu.addSubMenu(Menu.NONE, ACTION_ID_MORE_ITEM_ACTIONS, 0, StringHelper.getStringWithSuffix(activity, StringResIds.moreActions, "…"))) {
                add(Menu.NONE, ACTION_ID_RENAME, 0, StringResIds.rename)
                add(Menu.NONE, ACTION_ID_OPEN_ROUTE_POINTS, 0, StringResIds.routePoints)
                add(Menu.NONE, ACTION_ID_EDIT_ITEM, 0, StringResIds.edit)
                with(item) {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                }
            }

            with(menu.add(Menu.NONE, ACTION_ID_COPY_ROUTE, 0, android.R.string.copy)) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            with(menu.add(Menu.NONE, ACTION_ID_DELETE_ITEMS, 0, StringRes.delete)) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            with(menu.add(Menu.NONE, ACTION_ID_EXPORT, 0, StringHelper.getStringWithSuffix(activity, StringResIds.export, "…"))) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            with(menu.add(Menu.NONE, ACTION_ID_EXPORT_SINGLE, 0, StringHelper.getStringWithSuffix(activity, StringResIds.exportSingle, "…"))) {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            // These three entries have no show-as-action setting, so they stay in the overflow
            // menu.
            menu.add(Menu.NONE, ACTION_ID_BULK_DOWNLOAD, 0, R.string.download_tiles)
            menu.add(Menu.NONE, ACTION_ID_SHOW_INSTRUCTIONS, 0, R.string.instructions)
            menu.add(Menu.NONE, ACTION_ID_SEND_ROUTE, 0, R.string.uploadToSync)

            return true
        }

        /**
         * Returns false when nothing is selected or no ids can be extracted. Single-route actions
         * use the first id, while view on map and multi-export use all of them.
         */
        private fun handleAction(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            val routeIds = ListItem.toIdArray(selectedItems)
            if (routeIds == null || routeIds.isEmpty()) return false
            val routeId = routeIds.first()
            return when (item.itemId) {
                ACTION_ID_VIEW_ON_MAP -> {
                    viewRoutesOnMap(routeIds)
                    true
                }

                ACTION_ID_TRACK_ROUTE -> {
                    trackRoute(routeId)
                    true
                }

                ACTION_ID_MOVE_TO_FOLDER -> {
                    showMoveDialog(selectedItems, getString(StringResIds.moveTo))
                    true
                }

                ACTION_ID_OPEN_ROUTE_POINTS -> {
                    openRoutePoints(routeId)
                    true
                }

                ACTION_ID_EDIT_ITEM -> {
                    editRoute(routeId)
                    true
                }

                ACTION_ID_COPY_ROUTE -> {
                    showCopyConfirm(routeId)
                    true
                }

                ACTION_ID_SHOW_ROUTE_DETAILS -> {
                    openRouteDetails(routeId)
                    true
                }

                ACTION_ID_EXPORT -> {
                    showExportDialog(routeIds)
                    true
                }

                ACTION_ID_EXPORT_SINGLE -> {
                    showExportDialogForItem(routeId)
                    true
                }

                ACTION_ID_BULK_DOWNLOAD -> {
                    // When the check fails, the dialog may still open later through
                    // REQUEST_CODE_BULK_DOWNLOAD in onActivityResult.
                    if (ensureTrackingPermission(routeId)) {
                        showBulkDownloadDialog(routeId)
                    }
                    true
                }

                ACTION_ID_SHOW_INSTRUCTIONS -> {
                    startActivity(Intent(activity, RouteInstructionsListFragmentActivity::class.java).apply {
                        putExtra("route_id", selectedItems[0].id)
                    })
                    true
                }

                ACTION_ID_SHOW_ROUTE_ID -> {
                    Toast.makeText(context, "Route Id: ${routeId}", Toast.LENGTH_LONG).show()
                    true
                }

                ACTION_ID_SHOW_PREFERENCES -> {
                    val specifics = MapAppSpecificsProvider.getSpecifics(requireContext())
                    startActivity(Intent(requireContext(), com.miberen.mapapp.prefs.V11OptionsActivity::class.java))
                    true
                }

                ACTION_ID_ROUTE_CONTOUR -> {
                    val item = selectedItems.first()
                    routeMan.getContour(item.id)
                    true
                }

                ACTION_ID_SEND_ROUTE -> {
                    try {
                        val ctx = requireContext()
                        // The exported JSON is written to "route.json" in the data root, and
                        // FileWriter without append overwrites any earlier file. It is then sent
                        // to the sync container. When a global id comes back, it is stored in the
                        // row's "global_id" column and shown in a Snackbar that stays until
                        // dismissed. Any exception is logged, and the click still counts as
                        // handled.
                        val routeJsonObj = routeMan.exportToJson(routeId)
                        DialogHelper.showInfo(requireActivity(), routeJsonObj.toString())
                        FileWriter(File(AppHelper.getDataRootDir(ctx), "route.json")).use {
                            it.write(routeJsonObj.toString())
                        }
                        val syncClient = SyncClient(ctx)
                        syncClient.sendItem(
                            requireActivity(),
                            ResourceIds.SYNC_CONTAINER,
                            routeJsonObj,
                            object : SyncClient.GlobalIdResultListener() {
                                override fun onGlobalId(globalId: Long) {
                                    val cv = ContentValues().apply {
                                        put("global_id", globalId)
                                    }
                                    routeMan.updateRow(routeId, cv)
                                    Snackbar.make(
                                        listRoot,
                                        "Item created with global id ${globalId}",
                                        Snackbar.LENGTH_INDEFINITE
                                    ).show()
                                }
                            })
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                    true
                }

                else -> false
            }
        }

        /**
         * enableMultiActions is true only when exactly one item is selected in both lists and that
         * route has avoidTolls false. For example, a single route with avoidTolls true disables
         * route points and edit. More actions needs one item or one folder. findItem can return
         * null, so each entry is checked before being changed.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            val enableMultiActions = selectedItemIds.size == 1
                    && selectedItems.size == 1
                    && !(selectedItems[0] as RouteInfo).avoidTolls

            with(menu.findItem(ACTION_ID_MORE_ITEM_ACTIONS)) {
                if (this != null) {
                    isEnabled = selectedItemIds.size == 1 || selectedFolders.size == 1
                }
            }
            with(menu.findItem(ACTION_ID_OPEN_ROUTE_POINTS)) {
                if (this != null) {
                    isEnabled = enableMultiActions
                }
            }
            with(menu.findItem(ACTION_ID_EDIT_ITEM)) {
                if (this != null) {
                    isEnabled = enableMultiActions
                }
            }
            return true
        }
    }
}
