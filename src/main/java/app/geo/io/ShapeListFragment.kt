/*
 * Lists stored shapes in a selectable list and runs actions on the selected ones: show on map,
 * show details, export, export only, delete and edit name. loadItems queries the shape store on
 * the IO dispatcher, attaches each shape's distance from the last known location, then builds and
 * sorts the list adapter on the main thread. The action-mode callback turns menu ids into intents,
 * dialogs or store calls, and then refreshes either the whole list or just the adapter. The store
 * is fetched in onCreate, so it must run before any load, delete or lookup.
 */
package app.geo.io

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.bulkdownload.ShapeStore
import app.dialog2.DbItemsFragment
import app.dialog2.EnterMultiTextDialogFragment
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.LocationFactory
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.PluralResources
import com.miberen.mapapp.TrackPoint as ShapeInfo
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.WaypointFolderFragment
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.ui.ShapeInfoListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.SharedStrings
import geo2.StoredItem

/**
 * Fragment showing a list of shapes
 *
 */
class ShapeListFragment : WaypointFolderFragment(SharedStrings.ready) {

    companion object {
        /**
         * These ids match the show-on-map, details, export and export-only menu items added in
         * onCreateActionMode; delete (2) is in neither list passed to the base callback, and edit
         * name (201) is only in the second.
         */
        private val noFolderActionIds = listOf(1, 3, 4, 5)
    }

    /**
     * It is lateinit, so any use before onCreate throws.
     */
    private lateinit var shapesMan: ShapeStore

    /**
     * It stays null until the first load finishes, and the lookups below fall back to null or -1
     * until then.
     */
    private var adapter: ShapeInfoListAdapter? = null

    /**
     * ActionModeCallback implementation to show buttons when selecting items.
     *
     */
    inner class ShapeActionCallback : FolderActionModeCallback(noFolderActionIds, listOf(1, 3, 4, 5, 201)) {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 1, 0, StringRes.showOnMap)
            menu.add(0, 3, 0, SharedStrings.showDetails)
            menu.add(0, 4, 0, StringRes.exportShape)
            menu.add(0, 5, 0, StringRes.exportOnly)
            menu.add(0, 2, 0, SharedStrings.deleteLabel)
            menu.add(0, 201, 0, StringRes.editName)

            return true
        }

        /**
         * The result keys follow the dialog arguments: names[0] is the name field (prefilled from
         * label) and names[1] is the description field (prefilled from source). Any key other than
         * editName is ignored.
         */
        private fun onEditNameResult(fragment: ShapeListFragment, shapeInfo: ShapeInfo, key: String, result: Bundle) {
            when (key) {
                "editName" -> {
                    result.getStringArray("names")?.also { names ->
                        shapesMan.updateShape(shapeInfo.id, names[0], names[1])
                        fragment.reloadList()
                    }
                }
            }
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val fragment = this@ShapeListFragment

            when (item.itemId) {
                2 -> {
                    fragment.deleteShapes(selectedItemIds)
                    return true
                }

                1, 3 -> {
                    // With no selection the click is still consumed and nothing opens; with
                    // several selected items only the first one is used.
                    val first = fragment.selectedItemIds.firstOrNull() ?: return true

                    val intent = if (item.itemId == 1) {
                        val i = Intent(
                            fragment.activity,
                            MapAppSpecificsProvider.getSpecifics(fragment.context).mapActivityClass()
                        )
                        i.action = Intent.ACTION_VIEW
                        i.putExtra("com.miberen.view.what", "com.miberen.view.vector_fts")
                        i
                    } else {
                        Intent(fragment.context, ShapeDetailsActivity::class.java)
                    }

                    // Both the map intent and the details intent find the shape through the same
                    // shapeId extra.
                    intent.putExtra("shapeId", first)
                    fragment.startActivity(intent)
                    return true
                }

                4 -> {
                    fragment.exportShapes()
                    return true
                }

                5 -> {
                    fragment.exportShapes(true)
                    return true
                }

                201 -> {
                    fragment.selectedItemIds.firstOrNull()?.also { shapeId ->
                        val shapeInfo = fragment.shapesMan.getShapesById(longArrayOf(shapeId)).firstOrNull()
                        shapeInfo?.also { _shapeInfo ->
                            val dlg = EnterMultiTextDialogFragment()
                            dlg.arguments = Bundle().apply {
                                putString("reqKey", "editName")
                                putString("title", getString(StringRes.editNameTitle))
                                putStringArray(
                                    "text.hints",
                                    arrayOf(
                                        getString(SharedStrings.hintName),
                                        getString(SharedStrings.hintDescription)
                                    )
                                )

                                putStringArray(
                                    "text.sugs",
                                    arrayOf(
                                        _shapeInfo.label,
                                        _shapeInfo.source
                                    )
                                )
                            }

                            fragment.childFragmentManager.apply {
                                // The listener key must equal the reqKey argument above so that
                                // the dialog's result reaches onEditNameResult. It is tied to this
                                // fragment's lifecycle.
                                setFragmentResultListener("editName", fragment) { key, result ->
                                    onEditNameResult(fragment, _shapeInfo, key, result)
                                }
                                DialogHelper.showDialog(this, dlg)
                            }
                        }
                    }
                    return true
                }
            }

            // Ids not handled here, such as any ids the base class adds, go to the folder
            // callback.
            return super.onActionItemClicked(mode, item)
        }
    }

    override fun loadItems(
        selection: String,
        selectionArgs: Array<String>,
        callback: WaypointFolderFragment.ReloadCallback?,
    ) {

        // The loading text appears at once. The query runs off the main thread, and the adapter is
        // only built after the coroutine resumes on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            tvEmpty.setText(SharedStrings.loading)

            val shapeInfos: ArrayList<ShapeInfo> = withContext(Dispatchers.IO) {
                val list = shapesMan.queryShapes(selection, selectionArgs)

                // store the distance from the last known location on every non-folder item
                this@ShapeListFragment.getLastLocationOrNull()?.let { location ->
                    for (shapeInfo in list) {
                        if (!shapeInfo.enabled) {
                            shapeInfo.location?.let { shapeLocation ->
                                shapeInfo.putExtra("length", location.distanceTo(shapeLocation))
                            }
                        }
                    }
                }
                list
            }

            // If the activity is gone or unusable, the adapter is not replaced, the callback is
            // not invoked and the status text keeps showing loading.
            activity?.let { activity ->

                if (!DeviceUtils.isActivityUsable(activity)) return@launch

                updateLocationLabel()

                val inflater = layoutInflater
                val adapter = ShapeInfoListAdapter(
                    activity, inflater,
                    LayoutIds.itemLayout,
                    shapeInfos
                )

                // The adapter gets the same last location that was used for the distances computed
                // during the query.
                this@ShapeListFragment.getLastLocationOrNull()?.let {
                    adapter.setLastLocation(it)
                }
                adapter.setListener(this@ShapeListFragment)
                this@ShapeListFragment.adapter = adapter
                this@ShapeListFragment.listView.adapter = adapter

                // Sorting runs after the adapter is attached, so the list is displayed in the
                // current sortOrder.
                sortAdapter(adapter, sortOrder)

                // The callback runs only once the new adapter is in place, so item positions are
                // already valid for it.
                callback?.onComplete()
                tvEmpty.setText(SharedStrings.ready)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        shapesMan = ShapeStore.getInstance(ctx)

        // Passes the current location to the base class before any list load, which lets loadItems
        // compute distances on the first pass.
        val lastKnownLoc = LocationFactory.currentLocation(ctx)
        updateLastLocation(lastKnownLoc)
    }

    override fun formatCount(quantity: Int): String {
        // The quantity is passed twice, once to choose the plural form and once as the format
        // argument; for example, 3 picks the "other" form and fills in 3.
        return resources.getQuantityString(PluralResources.shapesCount, quantity, quantity)
    }

    fun removeItem(item: ShapeInfo) {
        TODO("not implemented")
    }

    override fun getItemPosition(item: StoredItem): Int {
        // Returns -1 while no adapter exists.
        return adapter?.getPositionById(item.id) ?: -1
    }

    override fun createActionModeCallback(): ShapeActionCallback {
        return ShapeActionCallback()
    }

    override fun loadItemsByIds(itemIDs: LongArray?): List<ShapeInfo>? {
        // A null id array gives null, not an empty list.
        itemIDs ?: return null
        return shapesMan.getShapesById(itemIDs)
    }

    override fun loadChildItems(_id: Long): ArrayList<ShapeInfo> {
        TODO("not implemented")
    }

    override fun getItemAt(position: Int): ShapeInfo? {
        // Returns null while no adapter exists.
        return adapter?.getItem(position) as ShapeInfo?
    }

    /** Opens the details screen of the shape, where it is edited. */
    override fun editItem(item: StoredItem) {
        startActivity(Intent(requireContext(), ShapeDetailsActivity::class.java).putExtra("shapeId", item.id))
    }

    private fun deleteShapes(ids: List<Long>) {
        // Rows are deleted in the store on the IO dispatcher first. The UI is only updated
        // afterwards, on the main thread, if the activity is still usable.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                shapesMan.deleteShapesById(ids.toLongArray())
            }

            val activity = activity
            if (activity == null || !DeviceUtils.isActivityUsable(activity)) return@launch

            // Both the checked state and the base class's selection sets are cleared, so the
            // action mode count does not point at removed rows.
            listView.clearChoices()
            selectedFolders.clear()
            selectedItems.clear()

            adapter?.apply {
                // Deleted rows are removed from the current adapter one id at a time instead of
                // reloading the query, which keeps the sort order and scroll position.
                for (id in ids) {
                    remove(findItemById(id))
                }
                notifyDataSetChanged()
            }

            updateActionModeTitle()
        }
    }

    private fun exportShapes(exportOnly: Boolean = false) {
        val ids = selectedItemIds
        // Nothing happens when no item is selected.
        if (ids.isEmpty()) return

        val dlg = DbItemsFragment()
        val args = Bundle()
        if (exportOnly) {
            // The export_only flag is only added for the export-only action; plain export leaves
            // the key absent.
            args.putBoolean("export_only", true)
        }
        args.putInt("dbItemType", 10)
        args.putLongArray("dbItemIDs", ids.toLongArray())
        dlg.arguments = args

        // The dialog gets the selected ids and is only shown if the activity is still alive.
        DialogHelper.showDialogIfAlive(activity, dlg)
    }
}
