/*
 * Provides an abstract list screen for stored items grouped into a one-level folder tree, where
 * the user can open a folder, return to the root, sort the rows and select entries to delete,
 * rename or move. Subclasses supply the data through loadItems, loadItemsByIds, loadChildItems,
 * getItemAt and getItemPosition. The lifecycle drives them: onCreate reads the sort order and
 * folder id, onResume reloads the current level, and reloads re-check rows through
 * updateCheckedItems. Selection lives in two id-matched lists; checking a folder also adds its
 * direct children to selectedItems, and both lists are saved to and restored from instance state
 * as id arrays. currentFolderId is -1 at the root and otherwise the open folder's id, and it picks
 * the parent every query filters on, while the sort order is kept in the activity's preferences
 * and applied by comparator chains whose first comparator ranks enabled items (folders) ahead.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.view.ActionMode
import app.dialog2.AlertDialogFragment
import app.dialog2.FolderSelectDialogFragment
import app.dialog2.NameInputDialog
import app.geo.ComparatorChain
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.LocationFactory
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import res.AnimationResources
import res.ResStrings
import geo.search.ReverseGeocoder
import geo2.StoredItem
import util.UniqueList as SelectedWaypoints

/**
 * choiceMode goes to MultiSelectListFragment together with the folder-list layout. The class
 * implements ValueListener so that a picked value is opened as a folder through onValue.
 */
abstract class WaypointFolderFragment(choiceMode: Int) : MultiSelectListFragment(
    LayoutIds.waypointFolderList, choiceMode
), ValueListener {

    /**
     * @return the sort order result field which tells how the contained items are currently sorted.
     */
    var sortOrder: Int = SORT_ORDER_ID
        private set

    /**
     * Read once in onCreate and replaced through updateLastLocation. While it is null, distance
     * sorting is turned off and updateLocationLabel does nothing.
     */
    private var lastLocation: Location? = null

    /**
     * Formats coordinates when reverse geocoding gives no address. It is set in onCreate, so
     * showCoordinates must not run before that.
     */
    private lateinit var coordStringProvider: LocationFormatter

    /**
     * Should be able to handle null.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Root view returned by the parent's onCreateView. Every later view lookup goes through it,
     * including the folder views that openFolder binds lazily.
     */
    lateinit var listRoot: View

    /**
     * The folder root container.
     */
    private lateinit var frameLayout: View

    /**
     * Stays null until openFolder binds it, and openFolder uses that null as the sign that the
     * folder header views and their back listeners still need binding.
     */
    private var folderBorderRight: View? = null
    /**
     * Bound in openFolder. goToRoot uses it without a check, so goToRoot must run only after a
     * folder has been opened.
     */
    private lateinit var folderBorderLeft: View
    private lateinit var folderTitleTV: TextView

    private lateinit var locContainer: View
    private lateinit var tvLabelLocation: TextView
    private lateinit var tvLocation: TextView

    /**
     * The id of the current folder.
     * -1 means it is in the root level of the overall folder tree.
     */
    protected var currentFolderId: Long = -1
        private set


    /**
     * One matcher shared by both selection lists, so two StoredItems with the same id count as one
     * entry even when they are separate instances loaded at different times.
     */
    private val equalityComparator = IdEqualityComparator()

    /**
     * Restoring in onActivityCreated replaces the whole list object, so other code should read the
     * property again rather than keep a reference to the old list.
     */
    var selectedFolders = SelectedWaypoints<StoredItem>(equalityComparator)
        private set
    /**
     * Holds the items checked directly plus the direct children of every checked folder, which is
     * why the action mode title counts only this list.
     */
    var selectedItems = SelectedWaypoints<StoredItem>(equalityComparator)
        private set

    init {
        setSearchEnabled(false)
    }

    /**
     * Starting state comes from the location, the coordinate formatter, the stored sort order and
     * the folder id in the arguments. Distance sort falls back to id sort when no location is
     * known: a stored 2 with lastLocation null becomes 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(shouldHaveOptionsMenu())

        val ctx = requireActivity()
        val appCtx = ctx.applicationContext
        lastLocation = LocationFactory.currentLocation(appCtx)

        coordStringProvider = CoordFormatFactory.fromPreferences(appCtx)
        // These preferences belong to the activity, so the sort order is stored per activity and
        // not per folder.
        preferences = ctx.getPreferences(Context.MODE_PRIVATE)
        sortOrder = preferences!!.getInt(PREF_SORT_ORDER, SORT_ORDER_ID)
        if (sortOrder == SORT_ORDER_LOCATION_DISTANCE && lastLocation == null) {
            sortOrder = SORT_ORDER_ID
        }
        // An argument id of -1 is ignored and the field stays at the root value. Any other id is
        // kept, and onResume then opens that folder.
        arguments?.apply {
            if (containsKey(EXTRA_FOLDER_ID)) getLong(EXTRA_FOLDER_ID).let { folderId ->
                if (folderId != -1L) {
                    currentFolderId = folderId
                }
            }
        }
    }


    /**
     * Binds only the views that are always present. The folder header views are looked up later,
     * in openFolder.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listRoot = super.onCreateView(inflater, container, savedInstanceState)
        val lr = listRoot
        frameLayout = lr.findViewById(ResourceIds.waypointFolderFrame)
        locContainer = lr.findViewById(ResourceIds.locationContainer)
        tvLabelLocation = lr.findViewById(ResourceIds.labelLocation)
        tvLocation = lr.findViewById(ResourceIds.locationLabel)
        return listRoot
    }

    /**
     * Saved state takes priority over arguments. The folder id and the selections come only from
     * saved state, while the sort order is read from whichever bundle is in use.
     * onSaveInstanceState does not write EXTRA_SORT_ORDER, so that override effectively comes from
     * the arguments of a fresh start.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val args: Bundle? = savedInstanceState ?: arguments

        if (args != null) {
            if (savedInstanceState != null) {
                // A missing key means the root level, -1.
                currentFolderId = if (args.containsKey(EXTRA_FOLDER_ID)) {
                    args.getLong(EXTRA_FOLDER_ID)
                } else {
                    -1
                }

                if (args.containsKey(EXTRA_SELECTED_FOLDERS)) {
                    // The restored list replaces the current one only when loadItemsByIds returns
                    // non-null; otherwise the existing selection stays.
                    loadItemsByIds(args.getLongArray(EXTRA_SELECTED_FOLDERS))?.let { loaded ->
                        this.selectedFolders = SelectedWaypoints<StoredItem>(equalityComparator).apply { addAll(loaded) }
                    }
                }
                if (args.containsKey(EXTRA_SELECTED_WPS)) {
                    loadItemsByIds(args.getLongArray(EXTRA_SELECTED_WPS))?.let { loaded ->
                        this.selectedItems = SelectedWaypoints<StoredItem>(equalityComparator).apply { addAll(loaded) }
                    }
                }
            }
            if (args.containsKey(EXTRA_SORT_ORDER)) {
                sortOrder = args.getInt(EXTRA_SORT_ORDER)
            }
        }
    }

    /**
     * Selections are stored as id arrays. An empty list removes its key instead of storing
     * anything, so a restore starts from the selection the fragment already has.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putLong(EXTRA_FOLDER_ID, currentFolderId)
        if (!selectedFolders.isEmpty()) {
            outState.putLongArray(EXTRA_SELECTED_FOLDERS, toLongArray(selectedFolders))
        } else {
            outState.remove(EXTRA_SELECTED_FOLDERS)
        }

        if (!selectedItems.isEmpty()) {
            outState.putLongArray(EXTRA_SELECTED_WPS, toLongArray(selectedItems))
        } else {
            outState.remove(EXTRA_SELECTED_WPS)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Go back to root level and hide the folder decorations.
     */
    private fun goToRoot() {
        // Returns without change when no activity is attached, and currentFolderId then keeps the
        // open folder.
        val ctx = activity ?: return

        val slideToRight = ViewAnimations.loadAnimation(ctx, AnimationResources.hideAnim)
        val slideToLeft = ViewAnimations.loadAnimation(ctx, AnimationResources.showAnim)
        // A start time of -1 is Animation.START_ON_FIRST_FRAME, so the slide begins when the view
        // is next drawn rather than at a fixed time.
        slideToLeft.startTime = -1
        frameLayout.animation = slideToLeft
        // The folder borders slide out with the hide animation while the list slides in with the
        // show animation.
        folderBorderLeft.animation = slideToRight
        folderBorderLeft.visibility = View.GONE

        folderBorderRight?.apply {
            animation = slideToRight
            visibility = View.GONE
        }

        setTitleRes(rootTitleRes())

        listRoot.postInvalidate()
        // Reset before loading, so later reloadList calls and onPrepareOptionsMenu see the root.
        // The root query passes the literal "-1" as the parent id.
        currentFolderId = -1
        loadItems("$FIELD_PARENT_ID =?", arrayOf("-1"), null)

        updateCheckedItems()
    }

    /**
     * Go back to the root level if a folder is open.
     *
     * @return true if able to navigate up.
     */
    fun navigateUp(): Boolean {
        // A caller can treat true as a consumed back press. At the root nothing changes and the
        // result is false.
        if (currentFolderId != -1L) {
            goToRoot()
            return true
        }
        return false
    }

    /**
     * Reloads the current level on every resume. At the root it queries parentId = -1 and
     * re-checks selections once the load completes. Inside a folder it reloads that folder's item
     * and reopens it, which rebinds the header, replays the slide-in and loads the children. If
     * the lookup does not return exactly one item, nothing is loaded.
     */
    override fun onResume() {
        if (currentFolderId == -1L) {
            loadItems("$FIELD_PARENT_ID =?", arrayOf(currentFolderId.toString()), object : ReloadCallback {
                override fun onComplete() {
                    updateCheckedItems()
                }
            })
        } else {
            loadItemsByIds(longArrayOf(currentFolderId))?.let { parent ->
                if (parent.size.toLong() == 1L) {
                    openFolder(parent[0])
                }
            }
        }
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ID_ADD_FOLDER -> {
                // The dialog gets a title, a hint and a suggested name as string arguments, and
                // its result comes back to this fragment with request code MENU_ID_ADD_FOLDER.
                val newFolderDialog = NameInputDialog()
                val b = Bundle()
                b.putString("title", getString(StringRes.newFolder))
                b.putString("name.hint", getString(ResStrings.nameHint))
                b.putString("name.sug", getString(StringRes.newFolder))
                newFolderDialog.arguments = b
                newFolderDialog.setTargetFragment(this, MENU_ID_ADD_FOLDER)
                DialogHelper.showInParent(this, newFolderDialog)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * This menu offers new folders only at the root level. Each sort entry is disabled while its
     * order is active, and distance sort also needs a known location.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val addFolder = menu.findItem(MENU_ID_ADD_FOLDER)
        addFolder?.isVisible = currentFolderId == -1L
        val sortName = menu.findItem(MENU_ID_SORT_NAME)
        sortName?.isEnabled = sortOrder != SORT_ORDER_NAME
        val sortId = menu.findItem(MENU_ID_SORT_ID)
        sortId?.isEnabled = sortOrder != SORT_ORDER_ID
        val sortDist = menu.findItem(MENU_ID_SORT_LOC_DIST)
        sortDist?.isEnabled = sortOrder != SORT_ORDER_LOCATION_DISTANCE && lastLocation != null
        super.onPrepareOptionsMenu(menu)
    }


    /**
     * Action mode callback that handles deleting and renaming of the selected folders and items.
     */
    abstract inner class FolderActionModeCallback(
        private val noFolderActions: List<Int>,
        private val singleSelectionActions: List<Int>
    ) : BaseActionCallback(singleSelectionActions) {

        /**
         * Single-selection actions are enabled only when selectedItems has exactly one entry, and
         * children of a checked folder count toward that. Delete is allowed for items with no
         * folder, or for one folder when every selected item is its direct child. For example,
         * folder A plus its two children enables delete, but folder A plus an item from folder B
         * does not. Actions in noFolderActions are disabled whenever any folder is selected.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val itemCount = selectedItems.size
            singleSelectionActions?.let { actions ->
                for (id in actions) {
                    setMenuItemEnabled(menu, id, itemCount == 1)
                }
            }

            menu.findItem(MENU_ID_RENAME)?.apply {
                // Rename counts the list's checked rows, not the selection lists.
                isEnabled = listView.checkedItemCount == 1
            }
            menu.findItem(MENU_ID_DELETE)?.let { deleteItem ->
                var enableDelete = selectedFolders.size == 0 && selectedItems.size > 0
                if (!enableDelete) {
                    enableDelete = selectedFolders.size == 1 && isOnlySelectedFolderParent
                }
                deleteItem.isEnabled = enableDelete
            }
            if (hasSelectedFolders()) {
                for (id in noFolderActions) {
                    menu.findItem(id)?.apply {
                        isEnabled = false
                    }
                }
            }

            return true
        }

        /**
         * Rename prefers a single selected folder over a single selected item. The mode is
         * finished in both cases, and finishing calls onDestroyActionMode, which clears both
         * selection lists.
         */
        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                MENU_ID_DELETE -> {
                    // The action mode stays open here, so both selection lists keep their entries
                    // while the dialog is shown.
                    showDeleteDialog()
                    return true
                }

                MENU_ID_RENAME -> {
                    if (selectedFolders.size == 1) {
                        showFolderRenameDialog(selectedFolders[0])
                    } else if (selectedItems.size == 1) {
                        editItem(selectedItems[0])
                    }
                    actionMode.finish()
                    return true
                }

                else -> return false
            }
        }

        /**
         * Clearing both lists when the mode ends means the next action mode starts with no
         * selection.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            selectedFolders.clear()
            selectedItems.clear()
        }

        /**
         * @param menu The menu.
         * @param id The menu-resource id.
         * @param enabled Flag to set the item enabled or not.
         */
        protected fun setMenuItemEnabled(menu: Menu, @IdRes id: Int, enabled: Boolean) {
            menu.findItem(id)?.apply {
                isEnabled = enabled
            }
        }
    }

    /**
     * Override hook. onValue routes picked values here, and the default opens the folder.
     */
    open fun onFolderSelected(folderItem: StoredItem) {
        openFolder(folderItem)
    }

    /**
     * Open the specified folder.
     *
     * @param folder The item representing the folder.
     */
    private fun openFolder(folder: StoredItem) {
        val ctx = requireContext()
        if (folderBorderRight == null) {
            val backDirListener = View.OnClickListener { goToRoot() }

            listRoot.findViewById<ImageView>(ResourceIds.iconFolderTop).setOnClickListener(backDirListener)
            listRoot.findViewById<ImageView>(ResourceIds.iconFolderSmall).setOnClickListener(backDirListener)
            folderBorderRight = listRoot.findViewById(ResourceIds.folderBorderRight)
            folderBorderLeft = listRoot.findViewById(ResourceIds.folderBorderLeft)
            folderTitleTV = listRoot.findViewById(ResourceIds.folderTitle)
        }
        val slideToLeft = ViewAnimations.loadAnimation(ctx, AnimationResources.showAnim)
        slideToLeft.startTime = -1

        frameLayout.animation = slideToLeft
        folderBorderLeft.apply {
            animation = slideToLeft
            visibility = View.VISIBLE
        }

        folderBorderRight?.apply {
            animation = slideToLeft
            visibility = View.VISIBLE
        }

        setTitleRes(StringRes.rootTitle)

        listRoot.postInvalidate()

        folderTitleTV.text = folder.label
        currentFolderId = folder.id
        loadItems("$FIELD_PARENT_ID =?", arrayOf(currentFolderId.toString()), object : ReloadCallback {
            override fun onComplete() {
                updateCheckedItems()
            }
        })
    }

    /**
     * Reloads the current level without restoring checks, because no callback is passed.
     */
    open fun reloadList() {
        loadItems("$FIELD_PARENT_ID =?", arrayOf(currentFolderId.toString()), null)
    }

    /**
     * Saves the sort order for the next onCreate. apply() writes the change in the background.
     */
    override fun onPause() {
        super.onPause()
        val prefs = preferences
        if (prefs != null) {
            val edit = prefs.edit()
            if (edit != null) {
                edit.putInt(PREF_SORT_ORDER, sortOrder)
                edit.apply()
            }
        }
    }

    /**
     * Does nothing when no location is known or the activity is not usable. Otherwise the accuracy
     * label is built from Location.accuracy with a trailing colon, and showCoordinates fills in
     * the address or coordinates later.
     */
    fun updateLocationLabel() {
        lastLocation?.apply {
            if (!DeviceUtils.isActivityUsable(activity)) {
                return
            }
            tvLabelLocation.text = "${getString(
                StringRes.accuracyLabel,
                UnitFormatter.formatPlusMinus(accuracy, null)
            )}:"
            showCoordinates(this)
        }
    }

    /**
     * Falls back to formatted coordinates when the reverse geocoder returns null or blank text.
     * The location row becomes visible only when the callback runs.
     */
    private fun showCoordinates(location: Location) {
        val ctx = context ?: return
        ReverseGeocoder.reverseGeocode(ctx, location.latitude, location.longitude) { address: String? ->
            var text: String? = address
            if (text.isNullOrBlank()) {
                text = coordStringProvider.formatLocationWithType(ctx, location, " ")
            }
            tvLocation.text = text
            locContainer.visibility = View.VISIBLE
        }
    }

    /**
     * @param position The position within the list.
     * @return Get the item at the given position.
     */
    abstract fun getItemAt(position: Int): StoredItem?

    /**
     * Get the list position of an item.
     *
     * @return the position or -1 if not found.
     */
    abstract fun getItemPosition(item: StoredItem): Int

    /**
     * Handle item selection.
     *
     * @param position The position within the list.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        getItemAt(position)?.apply {

            // Here enabled marks a folder and a disabled item is a plain entry.
            val isNotFolder = !enabled

            if (listView.isItemChecked(position)) {
                if (isNotFolder) {
                    selectedItems.add(this)
                } else {
                    selectedFolders.add(this)
                    loadChildItems(this.id)?.let { children ->
                        if (!children.isEmpty()) {
                            selectedItems.addAll(children)
                        }
                    }
                }
            } else {
                if (isNotFolder) {
                    removeById(selectedItems, this.id)
                } else {
                    selectedFolders.remove(this)
                    // This also drops children that the user had checked one by one.
                    getChildIds(this.id).let { children ->
                        if (!selectedItems.isEmpty() && !children.isEmpty()) {
                            removeAllByIds(selectedItems, children)
                        }
                    }
                }
            }
            updateActionModeTitle()
        }
    }


    fun hasSelectedFolders(): Boolean {
        return selectedFolders.size > 0
    }

    /**
     * Collects the ids of the direct child items of the given folder.
     *
     * @param parentId The id of the parent folder.
     */
    private fun getChildIds(parentId: Long): ArrayList<Long> {
        val ret = ArrayList<Long>()
        loadChildItems(parentId)?.apply {
            for (item in this) {
                ret.add(item.id)
            }
        }
        return ret
    }

    /**
     * Removes the element with the given id from the given list.
     */
    private fun removeById(items: ArrayList<StoredItem>, id: Long) {
        val list = ArrayList<Long>()
        list.add(id)
        removeAllByIds(items, list)
    }

    /**
     * Removes all objects with the ids given from the given list.
     *
     * @param items The source list.
     * @param ids The list of ids to remove.
     */
    private fun removeAllByIds(items: ArrayList<StoredItem>, ids: ArrayList<Long>?) {
        if (ids == null || ids.isEmpty()) {
            return
        }
        val toRemove = ArrayList<StoredItem>()
        val itemCount = items.size
        for (i in 0 until itemCount) {
            val item = items[i]
            if (ids.contains(item.id)) {
                toRemove.add(item)
            }
        }
        for (item in toRemove) {
            items.remove(item)
        }
    }

    /**
     * Returns the ids of the given items, or null if there are none.
     */
    private fun toLongArray(items: ArrayList<StoredItem>?): LongArray? {
        if (items == null || items.size == 0) {
            return null
        }
        val size = items.size
        val ids = LongArray(size)
        for (i in 0 until size) {
            ids[i] = items[i].id
        }
        return ids
    }

    /**
     * Decides which list positions are currently checked.
     */
    private fun updateCheckedItems() {
        val positionsToCheck = ArrayList<Int>()
        if (!selectedFolders.isEmpty()) {
            for (item in selectedFolders) {
                val pos = getItemPosition(item)
                if (pos != -1) positionsToCheck.add(pos)
            }
        }
        if (selectedItems.size > 0) {
            for (item in selectedItems) {
                val pos = getItemPosition(item)
                if (pos != -1) positionsToCheck.add(pos)
            }
        }
        positionsToCheck.forEach { pos ->
            listView.setItemChecked(pos, true)
        }

        if (positionsToCheck.size > 0) {
            updateActionModeTitle()
        }
    }

    /**
     * A null adapter returns before sortOrder changes. The menu is invalidated only on a real
     * change, so onPrepareOptionsMenu can re-enable the previous order's entry. Distance sort
     * reads the float extra stored under "length"; an unknown value updates sortOrder but leaves
     * the adapter unsorted.
     */
    fun sortAdapter(adapter: ArrayAdapter<StoredItem>?, sort: Int) {
        adapter ?: return
        val sortChanged = sort != sortOrder
        sortOrder = sort
        when (sort) {
            SORT_ORDER_ID -> adapter.sort(IdSorter())
            SORT_ORDER_NAME -> adapter.sort(NameSorter())
            SORT_ORDER_LOCATION_DISTANCE -> adapter.sort(LengthSorter("length"))
        }

        if (sortChanged) {
            activity?.apply {
                if (DeviceUtils.isActivityUsable(this)) invalidateOptionsMenu()
            }
        }
    }


    fun getLastLocationOrNull(): Location? {
        return lastLocation
    }

    /**
     * Only stores the location. It neither re-sorts nor refreshes the label, so callers must call
     * updateLocationLabel or sortAdapter themselves.
     */
    fun updateLastLocation(location: Location?) {
        lastLocation = location
    }

    abstract fun editItem(item: StoredItem)

    /**
     * Show a dialog to confirm deletion.
     */
    fun showDeleteDialog() {
        val b = Bundle()
        val target = AlertDialogFragment()
        b.putInt("action", ACTION_DELETE_SELECTED)

        val countFolders = selectedFolders.size
        val msg = if (countFolders == 0) {
            val itemCount = selectedItems.size
            getString(StringRes.deleteConfirmMsg, formatCount(itemCount))
        } else {
            var childItemCount = 0
            selectedFolders.forEach { folder ->
                val childs = getChildIds(folder.id)
                childItemCount += childs.size
            }
            val consistencyFormat = resources.getQuantityString(
                PluralResources.itemCount,
                countFolders, countFolders
            ) + " (" + formatCount(childItemCount) + ")"
            getString(StringRes.deleteConfirmMsg, consistencyFormat)
        }

        b.putString("msg", msg)
        b.putString("bt.pos.txt", getString(ResStrings.positiveButtonText))
        val returnData = Intent()
        // This local list shadows the property, which is why the lines below use
        // this@WaypointFolderFragment to reach it.
        val selectedItems = ArrayList<StoredItem>().apply {
            if (!selectedFolders.isEmpty()) {
                addAll(selectedFolders)
            }
            if (!this@WaypointFolderFragment.selectedItems.isEmpty()) {
                addAll(this@WaypointFolderFragment.selectedItems)
            }
        }
        returnData.putExtra("sel.items", toLongArray(selectedItems))
        b.putParcelable("returnData", returnData)
        target.arguments = b
        target.setTargetFragment(this, ACTION_DELETE_SELECTED)
        DialogHelper.showInParent(this, target)
    }

    /**
     * Sends the folder id as a one-element array and its current label as the suggested name. The
     * result arrives with request code ACTION_RENAME_FOLDER.
     */
    fun showFolderRenameDialog(folder: StoredItem) {
        val renameFolderDialog = NameInputDialog()
        val b = Bundle()
        b.putLongArray("itemIds", longArrayOf(folder.id))
        b.putString("name.sug", folder.label)
        b.putString("name.hint", getString(ResStrings.nameHint))
        renameFolderDialog.arguments = b
        renameFolderDialog.setTargetFragment(this, ACTION_RENAME_FOLDER)
        DialogHelper.showInParent(this, renameFolderDialog)
    }

    /**
     * Opens the folder picker at the root, id -1. The result arrives with request code
     * MOVE_TO_FOLDER.
     */
    fun showMoveDialog(selected: ArrayList<StoredItem>, basePathName: String) {
        val f = FolderSelectDialogFragment()
        val b = Bundle()
        b.putLong("folderId", -1)
        b.putString("title", getString(StringRes.selectFolder))
        b.putString("base_path_name", basePathName)
        f.arguments = b
        f.setTargetFragment(this, MOVE_TO_FOLDER)
        DialogHelper.showInParent(this, f)
    }

    /**
     * Builds a new list of ids in selection order. It includes children added by checking a folder
     * but no folder ids.
     */
    val selectedItemIds: List<Long>
        get() {
            val list = ArrayList<Long>(selectedItems.size)
            for (item in selectedItems) {
                list.add(item.id)
            }
            return list
        }

    /**
     * @param count The number of items.
     * @return A string representation of the given amount, for way points it is like '3 way points'.
     */
    abstract fun formatCount(count: Int): String


    /**
     * @param ids Array of item ids.
     * @return list of items with the given ids.
     */
    abstract fun loadItemsByIds(ids: LongArray?): List<StoredItem>?


    /**
     * Load all direct child items.
     */
    abstract fun loadChildItems(parentId: Long): List<StoredItem>?


    /**
     * Load the items matching the given query.
     *
     * @param queryArgs Should be used to query the parent.
     * @param queryValues The values for the query arguments.
     * @param callback The callback.
     */
    abstract fun loadItems(queryArgs: String, queryValues: Array<String>, callback: ReloadCallback?)

    /**
     * The title shows only the size of selectedItems, so folders add to it only through their
     * children.
     */
    open fun updateActionModeTitle() {
        updateActionMode()
        actionMode?.title = selectedItems.size.toString()
    }

    /**
     * The cast is unchecked, so any value passed here must be a StoredItem.
     */
    override fun onValue(value: Any?) {
        onFolderSelected(value as StoredItem)
    }

    /**
     * False unless exactly one folder is selected.
     */
    val isOnlySelectedFolderParent: Boolean
        get() {
            if (selectedFolders.size != 1) {
                return false
            }
            val selectedFolder = selectedFolders[0]
            val childIds = getChildIds(selectedFolder.id)
            for (item in selectedItems) {
                // Checks that each selected item is a direct child of the one selected folder, so
                // it yields true only when every selected item belongs to it; with no selected
                // items it is true.
                if (!childIds.contains(item.id)) {
                    return false
                }
            }
            return true
        }

    /**
     * Higher ids come first. For example, compare(3, 8) gives 8 - 3 = 5 > 0, which puts 8 first.
     */
    private class IdDescendingComparator : Comparator<StoredItem> {
        override fun compare(item0: StoredItem, item1: StoredItem): Int {
            return (item1.id - item0.id).toInt()
        }
    }

    /**
     * Enabled items rank first: compare(folder, entry) is 0 - 1 = -1. Two items of the same kind
     * compare equal, and the next comparator in the chain decides their order.
     */
    private class FolderFirstComparator : Comparator<StoredItem> {
        override fun compare(item0: StoredItem, item1: StoredItem): Int {
            val val1 = if (item0.enabled) 1 else 0
            val val2 = if (item1.enabled) 1 else 0
            return val2 - val1
        }
    }

    /**
     * Compares labels ignoring case, so "abc" and "ABC" tie.
     */
    private class NameComparator : Comparator<StoredItem> {

        override fun compare(wp1: StoredItem, wp2: StoredItem): Int {
            return wp1.label.compareTo(wp2.label, true)
        }
    }

    /**
     * A missing value on either side makes the pair equal instead of ordering it. The extras must
     * be Double, or the cast throws.
     */
    class DoubleFieldComparator(private val distDataKey: String) : Comparator<StoredItem> {

        override fun compare(wp0: StoredItem, wp1: StoredItem): Int {
            val dist0 = wp0.getExtra(distDataKey)
            val dist1 = wp1.getExtra(distDataKey) ?: return 0

            return if (dist0 == null) {
                // Double values are compared directly, so values less than 1.0 apart are still
                // ordered; for example 2.1 sorts before 2.9.
                0
            } else (dist0 as Double).compareTo(dist1 as Double)
        }
    }

    /**
     * A missing value on either side makes the pair equal. The extras must be Float, or the cast
     * throws.
     */
    class FloatFieldComparator(private val distDataKey: String) : Comparator<StoredItem> {

        override fun compare(item0: StoredItem, item1: StoredItem): Int {
            val dist0 = item0.getExtra(distDataKey)
            val dist1 = item1.getExtra(distDataKey) ?: return 0

            return if (dist0 == null) {
                // Float values are compared directly, so items whose values differ by less than 1
                // are still ordered; for example 0.4 sorts before 0.9.
                0
            } else (dist0 as Float).compareTo(dist1 as Float)
        }
    }

    /**
     * Sort folders first, then by the float value stored under the given key.
     */
    class LengthSorter(distDataKey: String) : ComparatorChain() {
        init {
            addComparator(FolderFirstComparator())
            addComparator(FloatFieldComparator(distDataKey))
        }
    }

    /**
     * Sort folders first, then by the double value stored under the given key.
     */
    class DoubleFieldSorter(distDataKey: String) : ComparatorChain() {
        init {
            addComparator(FolderFirstComparator())
            addComparator(DoubleFieldComparator(distDataKey))
        }
    }

    /**
     * Sort by id, descending.
     */
    class IdSorter : ComparatorChain() {
        init {
            addComparator(FolderFirstComparator())
            addComparator(IdDescendingComparator())
        }
    }

    /**
     * Sort by name field.
     */
    class NameSorter : ComparatorChain() {
        init {
            addComparator(FolderFirstComparator())
            addComparator(NameComparator())
        }
    }

    /**
     * Callback invoked after items have been loaded.
     */
    interface ReloadCallback {

        /**
         * Called when loading is complete.
         */
        fun onComplete()
    }

    /**
     * Matches by id only, so a reloaded copy of an item counts as the same selection entry.
     */
    class IdEqualityComparator : SelectedWaypoints.ElementMatcher<StoredItem> {
        override fun isSame(o0: StoredItem, o1: StoredItem): Boolean {
            return o0.id == o1.id
        }
    }

    /** Whether the list filters its rows by typed text; applied when the view is made. */
    private var searchEnabled = true

    /** Turns the list's type-to-filter search on or off. */
    fun setSearchEnabled(enabled: Boolean) {
        searchEnabled = enabled
    }

    /**
     * The flag takes effect only here, once the list exists. Later changes apply only when the
     * view is created again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.isTextFilterEnabled = searchEnabled
    }

    /** Whether this fragment puts items into the options menu. */
    open fun shouldHaveOptionsMenu(): Boolean = true

    /** Shows the string [resId] as the activity's title. */
    fun setTitleRes(resId: Int) {
        activity?.setTitle(resId)
    }

    /** The title shown at the root level of the folder tree. */
    open fun rootTitleRes(): Int = StringRes.rootTitle

    /**
     * The sort constants are the values stored under PREF_SORT_ORDER. Menu items are found by
     * these ids, so whatever builds the menu has to use them.
     */
    companion object {

        const val SORT_ORDER_ID = 0
        const val SORT_ORDER_NAME = 1
        const val SORT_ORDER_LOCATION_DISTANCE = 2

        const val MENU_ID_ADD_FOLDER = 120
        const val MENU_ID_SORT_ID = 131
        const val MENU_ID_SORT_NAME = 132
        const val MENU_ID_SORT_LOC_DIST = 133

        private const val MENU_ID_DELETE = 200
        private const val MENU_ID_RENAME = 201

        private const val EXTRA_FOLDER_ID = "folder.item_id"
        private const val EXTRA_SORT_ORDER = "sort.order"
        private const val EXTRA_SELECTED_FOLDERS = "sel.folders"
        /**
         * The same key string as the id array placed in the delete dialog's return intent.
         */
        private const val EXTRA_SELECTED_WPS = "sel.items"

        private const val PREF_SORT_ORDER = "wp_sort_order"

        /**
         * The column name put into every loadItems selection as "parentId =?".
         */
        protected const val FIELD_PARENT_ID = "parentId"

        private const val ACTION_DELETE_SELECTED = 16711715
        private const val ACTION_RENAME_FOLDER = 201

        const val MOVE_TO_FOLDER = 302

    }
}
