/*
 * Shows the stored tracks and track folders from a track database as a list, and lets the user
 * sort, move, rename, delete, export and share them. loadItems queries the database on a
 * background dispatcher and stores each track's distance from the last known location. It then
 * builds a SegmentClipper adapter on the main thread. Clicks on the action-mode menu go to
 * TrackActionModeCallback, and clicks on the options menu go to onOptionsItemSelected. Results
 * from dialogs come back through onActivityResult and onDialogResult. trackMan and inflater are
 * set in onCreateView, so every database or adapter call depends on that having run first.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.core.os.bundleOf
import com.miberen.mapapp.ui.SegmentClipper
import com.miberen.mapapp.wizard.WizardHelper
import com.google.android.material.snackbar.Snackbar
import app.bulkdownload.ElevationProfileStore
import app.bulkdownload.TrackDatabase
import app.dialog2.AlertDialogFragment
import dialog.ExportDialogFragment
import app.dialog2.FolderSelectDialogFragment
import app.dialog2.NameInputDialog
import dialog.TimeRangeDialogFragment
import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.ListItem
import geo2.TrackInfo
import res.ResStrings
import sync.SyncClient
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkReceiver
import util.RangeQuery
import app.geo.RouteLengthLoader
import app.geo.ScreenUtils

/**
 * Show a list of stored tracks.
 */
open class TrackListFragment :
    WaypointFolderFragment(StringRes.tracks),
    FolderSelectDialogFragment.FolderSelectListener,
    NameInputDialog.WaypointListHost {

    /**
     * Interface/contract for callbacks with a user selection.
     */
    interface TrackSelectionListener {
        /**
         * Receives the ids chosen in action mode, but only when the hosting activity implements
         * this interface (see pickTracks).
         */
        fun onIdsSelected(ids: LongArray)
    }

    /**
     * Assigned in onCreateView from the application context; any use before then throws, because
     * the property is lateinit.
     */
    private lateinit var trackMan: TrackDatabase
    /**
     * Kept from onCreateView only so that loadItems can hand it to each new adapter.
     */
    private lateinit var inflater: LayoutInflater

    /**
     * Null until the first loadItems finishes on the main thread, and replaced on every load; most
     * callers use ?. but getTrackPosition uses !!.
     */
    private var adapter: SegmentClipper? = null

    /**
     * The action-mode callback.
     */
    private inner class TrackActionModeCallback :
        ActionModeCallback(actionModeIds, listOf(2, 201, 6, 12, 11)) {
        /**
         * Adds items with ids 1, 2, 202, 200, 201, 5, 6, 11 and 12. Ids 200 and 201 have no branch
         * in handleActionItem, so they act only if the base callback handles them. Branches 8, 10,
         * 16, 17 and 18 there have no item added here.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 1, 0, StringRes.select).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 2, 0, ResStrings.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // This label is a built string, not a resource id, because an ellipsis is appended to
            // the resolved text.
            menu.add(
                Menu.NONE,
                202,
                0,
                this@TrackListFragment.getString(StringRes.moveToFolder) + "…"
            )
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 200, 0, ResStrings.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 201, 0, StringRes.rename)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 5, 0, StringRes.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 6, 0, StringRes.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                Menu.NONE, 11, 0, StringRes.createRoute
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(
                Menu.NONE, 12, 0, StringRes.createRouteReverse
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            // The select item (id 1) is enabled only while at least one list item is selected; the
            // base preparation runs first.
            setMenuItemEnabled(menu, 1, (getSelectedItems().count() > 0))

            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // The base callback gets the first chance at every click, and only ids it does not
            // consume reach handleActionItem.
            return if (super.onActionItemClicked(mode, item)) {
                true
            } else {
                handleActionItem(mode, item)
            }
        }

        /**
         * Returns false when nothing is selected, so the click is not consumed. Single-track
         * actions use the id of the first entry in getSelectedItems, while ids 1 and 5 take all
         * selected ids; for example, with tracks 7 and 9 selected in that order, details opens 7
         * and export gets both.
         */
        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            if (getSelectedItems().isEmpty()) return false

            val id = (getSelectedItems()[0] as TrackInfo).id

            when (item.itemId) {
                1 -> pickTracks(getSelectedItemIds())
                2 -> openTrackDetails(id)
                5 -> showExportDialog(getSelectedItemIds())
                6 -> showSingleExportDialog(id)
                8 -> {
                    // The options dialog opens now only if ensureTrackReady returns true.
                    // Otherwise NetworkReceiver.checkTrack may later return request code 8 to
                    // onActivityResult, which opens the same dialog.
                    if (ensureTrackReady(id)) showTrackOptionsDialog(id)
                }
                202 -> showMoveDialog(getSelectedItems(), getString(StringRes.moveTo))
                10 -> openTrackAnimation(id)
                11 -> calculateRoute(id, false)
                12 -> calculateRoute(id, true)
                16 -> {
                    // Serializes the track, writes it to track.json in the tracks directory and
                    // then uploads the same JSON. A failed file write is only logged and the
                    // upload still runs. Any other exception, including a null context here, lands
                    // in the outer catch and is logged.
                    try {
                        val jTrack = trackMan.toJson(id)
                        try {
                            val wr = File(AppHelper.getTracksDir(this@TrackListFragment.context!!), "track.json")
                            FileWriter(wr).use { out ->
                                out.write(jTrack.toString())
                            }
                        } catch (e: IOException) {
                            Logger.log(e)
                        }

                        val apiClient = SyncClient(requireContext())
                        apiClient.upload(
                            this@TrackListFragment.requireActivity(),
                            ViewIds.upload,
                            jTrack,
                            object : SyncClient.UploadCallback() {
                                override fun onUploaded(globalId: Long) {
                                    // On success the server-assigned id is stored on the local
                                    // track row.
                                    updateGlobalId(globalId, id)
                                }
                            }
                        )
                    } catch (e: Exception) {
                        Logger.log(e)
                    }
                }
                17 -> {
                    // The store is cleaned up before the profile for this track is requested, and
                    // the result is handed to showElevationResult.
                    val elevationProfileStore = ElevationProfileStore.getInstance(context!!)
                    elevationProfileStore.cleanUp()
                    elevationProfileStore.loadForTrackId(id, -1) { result ->
                        showElevationResult(result)
                    }
                }

                // view track as JSON
                18 -> {
                    // Unlike the other single-track actions, this one serializes every selected
                    // track in one call, passing the ids as varargs.
                    val ids = getSelectedItems().mapItems { ti: TrackInfo -> ti.id }
                    val jTrack = trackMan.toJson(*ids.toLongArray())
                    val adf = AlertDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("title", "TrackInfo")
                    bundle.putString("msg", jTrack.toString())
                    adf.arguments = bundle
                    DialogHelper.showDialog(
                        this@TrackListFragment.activity,
                        adf
                    )
                }
                else -> return false
            }

            return true
        }

        private fun showElevationResult(elevRes: ElevationProfileStore.ElevationResult) {
            // An OK status opens the profile fragment for the returned elevation id; every other
            // status shows the result's message as a short toast.
            when (elevRes.getStatus()) {
                ElevationProfileStore.ElevationResult.ResultStatus.OK -> {
                    val frag = ElevationProfileFragment()
                    val b = Bundle()
                    b.putLong("elevId", elevRes.getElevationId())
                    frag.arguments = b

                    DialogHelper.showDialogIn(this@TrackListFragment.parentFragmentManager, frag)
                }

                else -> {
                    Toast.makeText(this@TrackListFragment.context, elevRes.getMessage(), Toast.LENGTH_SHORT).show()
                }
            }
        }

        private fun updateGlobalId(globalId: Long, trackId: Long) {
            // Writes only the global_id column of this track's row. The snackbar uses
            // LENGTH_INDEFINITE, so it stays until dismissed or replaced.
            val cv = ContentValues().apply {
                put("global_id", globalId)
            }
            trackMan.updateValues(trackId, cv)
            val snackbar = Snackbar.make(
                getListRoot(),
                "Item created with global id $globalId",
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar.show()
        }

    }

    override fun getFolderChildren(folderId: Long): ArrayList<*> {
        // Returns rows whose parentId equals the folder id, ordered by itemType descending and
        // then by name.
        val countClause = "parentId =?"
        return trackMan.query(
            countClause, arrayOf(folderId.toString()), "itemType DESC, name"
        )
    }

    override fun formatCount(quantity: Int): String {
        // The count both selects the plural form and fills the format argument; for example, 3
        // gives the plural entry formatted with 3.
        return resources.getQuantityString(PluralResources.tracks, quantity, quantity)
    }

    override fun loadItemsByIds(itemIDs: LongArray?): List<*>? {
        // A null or empty id array short-circuits to null without touching the database.
        return if (itemIDs.isNullOrEmpty()) null
        else trackMan.getTracks(itemIDs.toList())
    }

    override fun loadItems(
        selection: String,
        selectionArgs: Array<String>,
        callback: ReloadCallback?
    ) {

        // Runs in a new main-thread scope that is not tied to the fragment's lifecycle. It shows
        // the loading text, does the query and distance work on Dispatchers.Default, then returns
        // to main for the UI updates.
        CoroutineScope(Dispatchers.Main).launch {
            titleView.setText(ResStrings.loading)

            // Background work
            val trackList = withContext(Dispatchers.Default) {
                // Orders by _id descending, but sortAdapter later reorders the list by the current
                // sortOrder.
                val list = trackMan.query(
                    selection,
                    selectionArgs,
                    "_id DESC"
                )
                // lastLocation is read once, so the null check and the loop use the same value.
                val location = lastLocation
                if (location != null && list.isNotEmpty()) {
                    // store the distance from the last location for every item that is no folder
                    for (listItem in list) {
                        listItem as TrackInfo
                        // Folders and tracks without a start point get no distance attribute.
                        if (!listItem.isFolder()) {
                            val point = trackMan.getStartPoint(listItem.id)
                            if (point != null) {
                                // Only latitude and longitude are set on this Location, which is
                                // all distanceTo needs.
                                val pointLocation = Location("")
                                pointLocation.latitude = point.getLatitude()
                                pointLocation.longitude = point.getLongitude()
                                // Stored under "length", but the value is the straight-line
                                // distance in metres from the last location to the track's start;
                                // for example, a start 1.2 km away stores about 1200.
                                listItem.setAttribute("length", location.distanceTo(pointLocation))
                            }
                        }
                    }
                }
                list
            }
            updateLocationLabel()

            // UI operations (back on Main)
            activity?.let { activity ->
                if (!DeviceUtils.isActivityUsable(activity)) return@let

                adapter = SegmentClipper(activity.applicationContext, inflater, trackList).apply {
                    setReferenceLocation(lastLocation)

                    setCallback(this@TrackListFragment)
                }
                listView.adapter = adapter
                // Sorting after the adapter is attached makes the visible order follow sortOrder
                // rather than the query's id order.
                sortAdapter(adapter, sortOrder)
                callback?.onComplete()
                titleView.text = label
            }
        }
    }

    override fun reloadList() {
        super.reloadList()
        // Re-sorts after the base reload; this uses whatever adapter exists at the time, which may
        // still be null.
        sortAdapter(adapter, sortOrder)
    }

    override fun getItemAt(position: Int): TrackInfo? {
        // With no adapter yet, this returns null instead of throwing.
        return adapter?.getItem(position) as TrackInfo?
    }

    override fun getItemPosition(item: ListItem): Int = getTrackPosition(item as TrackInfo)

    override fun createActionModeCallback(): ActionMode.Callback {
        return TrackActionModeCallback()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The options menu exists only when adding is enabled.
        setHasOptionsMenu(isAddEnabled)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Group 101 holds add (100), new folder (120) and the sort submenu (130). The folder and
        // sort entries move to the overflow while in action mode.
        menu.add(101, 100, 0, StringRes.addTrack)
            .setIcon(DrawableIds.icAdd)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(
            101,
            120,
            0,
            StringRes.newFolder
        )
            .setIcon(DrawableIds.icFolderAdd)
            .setShowAsAction(if (isInActionMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val sub = menu.addSubMenu(
            101,
            130,
            0,
            StringRes.sort
        )

        // Ids 131, 132 and 133 map to sort keys 0, 1 and 2 in onOptionsItemSelected, so date is 0,
        // name is 1 and distance is 2.
        sub.add(0, 131, 0, StringRes.date)
        sub.add(0, 132, 0, ResStrings.name)
        sub.add(0, 133, 0, StringRes.distance)

        sub.item.setIcon(DrawableIds.icSort)
            .setShowAsAction(if (isInActionMode) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both fields are assigned before the base view is created, so any list loading that this
        // triggers finds them set.
        this.inflater = inflater
        trackMan = TrackDatabase.getInstance(requireContext().applicationContext)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            100 -> WizardHelper.startWizard(requireActivity())
            140 -> {
                // The dialog is seeded with the earliest and latest timestamps in the database.
                // Its target is this fragment with request code 303, so the chosen range comes
                // back to onActivityResult.
                val frag = TimeRangeDialogFragment()
                val bundle = Bundle()
                val startTime = trackMan.getTimestamp(RangeQuery.Limit.MIN)
                val endTime = trackMan.getTimestamp(RangeQuery.Limit.MAX)
                bundle.putLong("start_ts", startTime)
                bundle.putLong("end_ts", endTime)
                frag.arguments = bundle
                frag.setTargetFragment(this, 303)
                DialogHelper.showDialog(activity, frag)
            }
            131 -> sortAdapter(adapter, 0)
            132 -> sortAdapter(adapter, 1)
            133 -> sortAdapter(adapter, 2)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    open fun getTrackPosition(item: TrackInfo): Int {
        // Throws if called before any load has built the adapter.
        return adapter!!.indexOfId(item.id)
    }

    override fun editItem(item: ListItem) {
        openTrackEditor(item as TrackInfo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled; every other result code is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    8 -> {
                        // Missing data or a missing _id extra both give -1, and then no dialog
                        // opens.
                        val id = if (data != null) data.getLongExtra("_id", -1L) else -1L

                        if (id != -1L) showTrackOptionsDialog(id)
                    }

                    303 -> {
                        data?.let {
                            val startTime = data.getLongExtra("start_ts", -1)
                            val endTime = data.getLongExtra("end_ts", -1)
                            // Both bounds are inclusive; for example, start 1000 and end 2000
                            // match tracks whose time is from 1000 to 2000. Missing extras fall
                            // back to -1 as the bound.
                            val tracks = trackMan.query(
                                "time >=? AND time <=?",
                                arrayOf(
                                    startTime.toString(),
                                    endTime.toString()
                                ),
                                "time ASC"
                            )
                            val ids = ArrayList<Long>()
                            tracks.forEach {
                                ids.add((it as TrackInfo).id)
                            }
                            val frag = TrackStatsDialog().apply {
                                arguments = bundleOf("trackIds" to ids.toLongArray())
                            }
                            DialogHelper.showDialog(activity, frag)
                        }

                    }

                    16711715 -> {
                        // Deletes every currently selected id, not just one.
                        deleteTracks(getSelectedIdArray())
                    }
                }
            }
        }
    }

    override fun onDialogResult(id: Int, name: String, selIDs: LongArray?, bundle: Bundle?) {
        // Id 120 creates a folder with the typed name and echoes the name in a toast. Id 201
        // renames a track, but only when exactly one id is given. Every other case returns before
        // reloadList; a rename whose track is not found still reloads.
        if (id == 120) {
            Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
            trackMan.createFolder(requireContext(), name)
        } else {
            if (id != 201 || selIDs == null || selIDs.size != 1) return
            val track = trackMan.getTrack(selIDs[0])
            if (track != null) {
                track.setName(name)
                trackMan.updateTrack(track)
            }
        }
        reloadList()
    }

    open fun openTrackEditor(item: TrackInfo) {
        val intent = Intent(activity, EditTrackActivity::class.java)
        intent.putExtra("trackId", item.id)
        startActivity(intent)
    }

    override fun updateSelectedGlobalId(folderId: Long) {
        // Moves every selected item into the given folder by setting its parent id, saves them all
        // in one call, then reloads and requeries. It does nothing when the selection is empty.
        if (getSelectedItems().isNotEmpty()) {
            for (item in getSelectedItems()) {
                (item as TrackInfo).setParentId(folderId)
            }

            trackMan.saveItems(getSelectedItems())

            reloadList()
            requery()
        }
    }

    private fun showTrackOptionsDialog(trackId: Long) {
        val frag = TrackOptionsDialogFragment().apply {
            arguments = bundleOf("type" to 0, "trackOrRouteId" to trackId)
        }
        DialogHelper.showChildDialog(this, frag)
    }

    private fun pickTracks(pickedIds: List<Long>) {
        val activity = this@TrackListFragment.requireActivity()
        // Outside action mode the ids go to TrackDatabase.showTracks. Inside it they go to the
        // activity, and nothing happens if the activity does not implement TrackSelectionListener.
        if (!isInActionMode) {
            TrackDatabase.showTracks(activity, pickedIds.toLongArray(), true)
        } else {
            if (activity is TrackSelectionListener) {
                activity.onIdsSelected(pickedIds.toLongArray())
            }
        }
    }

    private fun openTrackDetails(id: Long) {
        val intent = Intent(
            activity,
            TrackDetailsFragmentActivity::class.java
        )
        intent.putExtra("trackId", id)
        startActivity(intent)
    }

    private fun showExportDialog(trackIds: List<Long>) {
        val frag = ExportDialogFragment().apply {
            val bundle = Bundle()
            // Only the multi-track export sets export_only; the single-track share path at
            // showSingleExportDialog leaves it out. Both use item type 2.
            bundle.putBoolean("export_only", true)
            bundle.putInt("dbItemType", 2)
            bundle.putLongArray("dbItemIDs", trackIds.toLongArray())
            arguments = bundle

        }
        DialogHelper.showDialog(this@TrackListFragment.activity, frag)
    }

    private fun showSingleExportDialog(trackId: Long) {
        val frag = ExportDialogFragment().apply {
            val bundle = Bundle()
            bundle.putInt("dbItemType", 2)
            bundle.putLongArray("dbItemIDs", longArrayOf(trackId))
            arguments = bundle

        }
        DialogHelper.showDialog(this@TrackListFragment.activity, frag)
    }

    private fun openTrackAnimation(id: Long) {
        val context = context
        // The animation screen comes from AppSpecifics, and a null class leads to a toast instead.
        val targetIntent = AppSpecifics.getSpecifics(context).getTrackAnimationActivity()
        if (targetIntent != null) {
            val intent = Intent(activity, targetIntent)
            intent.putExtra("trackId", id)
            startActivity(intent)
        } else {
            Toast.makeText(context, "No track animation activity defined!", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Checks the license and whether the given track is ready.
     *
     * @param trackId The track id.
     * @return True if the track is ready, false otherwise.
     */
    private fun ensureTrackReady(trackId: Long): Boolean {
        // Returns true only when the application is reachable, the license check passes and
        // checkTrack accepts the track with request code 8. A failed license shows the rate
        // reminder and returns false.
        activity?.application?.let {
            if (!AppHelper.checkLicense(it)) {
                AppHelper.showRateReminder5(activity!!)
            } else {
                if (NetworkReceiver.checkTrack(
                        activity!!,
                        trackId,
                        8
                    )
                ) return true
            }
        }
        return false
    }

    private fun deleteTracks(ids: LongArray) {
        // Deletes on Dispatchers.IO. On success, and only while the activity is usable, it clears
        // the list choices, removes each deleted id from the adapter, refreshes the view and
        // updates the action-mode title. A failed delete leaves the list unchanged, and no requery
        // runs.
        CoroutineScope(Dispatchers.Main).launch {
            val success = withContext(Dispatchers.IO) {
                trackMan.delete(ids)
            }
            if (success) {
                activity?.let {
                    if (!DeviceUtils.isActivityUsable(it)) {
                        return@let
                    }

                    listView.clearChoices()
                    adapter?.let { adapter ->
                        ids.forEach { eachId ->
                            adapter.remove(adapter.findById(eachId) as TrackInfo?)
                        }

                        adapter.notifyDataSetChanged()
                    }

                    updateActionModeTitle()
                }
            }
        }
    }

    private fun calculateRoute(trackId: Long, reverse: Boolean) {
        val act = activity ?: return

        val appContext = act.applicationContext

        // Busy is set on the activity before the calculation starts. The callback clears it before
        // checking whether the fragment is still attached.
        ScreenUtils.setBusy(act, true)
        RouteLengthLoader.calculate(appContext, trackId, reverse) {
            ScreenUtils.setBusy(activity, false)

            val current = activity
            if (current == null || !isAdded) return@calculate

            val intent = Intent(current, P2PRouteListFragmentActivity::class.java)
            // When the calculation finishes, the route list screen opens if the fragment is still
            // attached; this code does not check the result.
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Passed to the base action-mode callback with the second id list; the use of both lists
         * lives in ActionModeCallback.
         */
        private val actionModeIds = listOf(8, 202, 2)

        /**
         * Lives in the companion, so one flag is shared by every instance. It starts true, so the
         * first onResume requeries, and it stays false until updateReloadOnResume(true).
         */
        private var reloadOnResume = true

        /**
         * Tells the fragment whether to reload the list in [onResume].
         *
         * @param shouldUpdate true if it should update on resume.
         */
        fun updateReloadOnResume(shouldUpdate: Boolean) {
            reloadOnResume = shouldUpdate
        }
    }

    override fun getFolderChildrenFor(folderId: Long): List<*> {
        // Delegates to the same parentId query used by getFolderChildren.
        return getFolderChildren(folderId)
    }

    override fun onResume() {
        super.onResume()
        // The requery runs once per time the flag is set, because it resets the flag right after.
        if (reloadOnResume) {
            requery()
            reloadOnResume = false
        }
    }

}
