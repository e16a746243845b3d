/*
 * Shows stored items in a RecyclerView, as a two-column grid or a single column depending on a
 * boolean resource. Subclasses supply the view model and item type, and onCreate ties the view
 * model's LiveData to the views: the title fills the empty-text view, item selection shows or
 * hides the folder header, and location text fades in a location bar. Options-menu ids 128 to 134
 * start the import wizard, open a new-folder name dialog or set a sort order. Dialog callbacks
 * send their results back to the view model by request code. Back presses leave an open folder
 * before the activity finishes, and resume and pause manage the tracking binder and the ad views.
 */
package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.miberen.mapapp.AdHelper
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.BillingComponentProvider
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.TrackingServiceBinder
import com.miberen.mapapp.ViewIds
import com.miberen.mapapp.wizard.WizardLauncher

import app.dialog2.AlertDialogFragment
import app.dialog2.DbItemsFragment
import com.miberen.mapapp.SelectableListAdapter
import app.dialog2.FolderSelectDialogFragment
import app.dialog2.NameInputDialog

import app.geo.DialogHelper
import app.geo.LocationFactory
import app.geo.ViewAnimations

import geo2.StoredItem

import res.AnimRes
import res.BoolRes

/**
 * Base class for all "item list" activities.
 */
abstract class ItemListActivity : BaseMapActivity(), NameInputDialog.OnNameEnteredListener, AlertDialogFragment.Callback,
    FolderSelectDialogFragment.FolderSelectListener {

    /**
     * Receives the header's enter animation whenever the folder header is shown or hidden.
     */
    private lateinit var frameLayout: FrameLayout
    /**
     * Position saving and restoring only act when its layout manager is a LinearLayoutManager or
     * GridLayoutManager, which onCreate always installs.
     */
    protected lateinit var recyclerView: RecyclerView

    /**
     * Its text comes from the view model's titleData, not from a fixed string.
     */
    private lateinit var tvEmpty: TextView

    /**
     * The four folder-header views are made visible while viewModel.currentItem is non-null and
     * hidden otherwise.
     */
    private lateinit var folderHeaderContainer: View
    private lateinit var leftBorderView: View
    private lateinit var tvHolderHeader: TextView
    private lateinit var folderUpView: AppCompatImageView

    /**
     * Stays in its previous state until a non-blank location text arrives, and is then faded in.
     */
    private lateinit var locationContainer: View
    private lateinit var tvLastLocation: TextView

    /**
     * Stays null unless the launching intent has show_ads set to true and the provider returns a
     * helper, so every ad call goes through a null-safe call.
     */
    private var adHelper: AdHelper? = null
    /**
     * Invalidated after a select-all change so that the action mode's menu can be rebuilt for the
     * new selection.
     */
    protected var actionMode: ActionMode? = null

    /**
     * Replaced with a new binder on each onResume and unbound in onPause; the private setter lets
     * subclasses read it but not replace it.
     */
    protected var locationTracker: TrackingServiceBinder? = null
        private set

    /**
     * Assigned only in onCreateOptionsMenu, so reading it before the menu exists throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var subMenuOrderBy: SubMenu

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; results go to handleWizardResult.
     */
    private val wizardLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleWizardResult(this, result)
    }

    /**
     * Read from onCreate onward to observe LiveData, so a subclass must be able to provide it by
     * then.
     */
    abstract val viewModel: ItemListViewModel<*>

    /**
     * Return the type of item handled.
     */
    protected abstract val itemType: Int

    /**
     * Refresh the list with the current data.
     */
    abstract fun refreshList()

    /**
     * Abstract; the subclass decides what opening the item with this id does.
     */
    abstract fun onItemOpened(id: Long)

    /**
     * Hide the views that show the parent folder.
     */
    private fun hideFolderHeaderViews() {
        // The border and header container slide out, while the frame gets the enter animation; a
        // start time of -1 makes it begin on its first drawn frame.
        val leftBorderAnim = ViewAnimations.loadAnimation(this, AnimRes.exit)
        val headerAnim = ViewAnimations.loadAnimation(this, AnimRes.enter)
        headerAnim.startTime = -1L
        frameLayout.animation = headerAnim
        leftBorderView.animation = leftBorderAnim
        // The animations are set before the views become GONE, so the animations run instead of
        // the views vanishing at once.
        leftBorderView.visibility = View.GONE
        folderHeaderContainer.animation = leftBorderAnim
        folderHeaderContainer.visibility = View.GONE
    }

    /**
     * Handle the asynchronous result of the launched wizard
     */
    private fun handleWizardResult(activity: ItemListActivity, result: ActivityResult) {
        // Cancelled or failed wizard runs are dropped here; only RESULT_OK is forwarded, with a
        // fixed request code.
        if (result.resultCode == RESULT_OK) {
            WizardLauncher.onActivityResult(activity, 9846, result.resultCode, result.data)
        }
    }

    /**
     * Check, if the list should represent the content of a parent folder.
     */
    private fun hasParentFolder(): Boolean {
        // Folder mode is defined solely by the view model having a current item.
        return viewModel.currentItem != null
    }

    /**
     * In case the list is showing the content of a folder, go back to the top level list.
     */
    private fun onFolderUpClicked(model: ItemListViewModel<*>, view: View) {
        // Only the model state changes here; header views change only through the itemSelected
        // observer in onCreate.
        model.currentItem = null
    }

    /**
     * Show the header for the view showing the folder's content.
     */
    private fun showFolderHeader(item: StoredItem) {
        // The top-level scroll position is recorded before the folder contents replace the list,
        // so scrollToSavedPosition can return to it later.
        saveFirstVisiblePosition()
        val headerAnim = ViewAnimations.loadAnimation(this, AnimRes.enter)
        headerAnim.startTime = -1L
        frameLayout.animation = headerAnim
        leftBorderView.animation = headerAnim
        leftBorderView.visibility = View.VISIBLE
        folderHeaderContainer.animation = headerAnim
        folderHeaderContainer.visibility = View.VISIBLE
        // The header shows the opened folder's label.
        tvHolderHeader.text = item.label
    }

    /**
     * Launch the proper wizard for the item type.
     */
    private fun startWizard() {
        // Item types 0, 2 and 3 all start the geo-data import; any other type makes the add button
        // do nothing.
        when (itemType) {
            0, 2 -> WizardLauncher.importGeoData(this, wizardLauncher)
            3 -> WizardLauncher.importGeoData(this, wizardLauncher)
        }
    }

    override fun onDialogResult(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            // Only request code 2 triggers a reload; every other code is ignored.
            2 -> viewModel.reload()
        }
    }

    /**
     * Load the saved order mode for type [pkey].
     */
    protected fun loadOrderMode(pkey: String): ItemListViewModel.SortOrder? {
        // getPreferences stores the data per activity class, so each subclass keeps its own saved
        // order under the same key.
        val prefs = getPreferences(MODE_PRIVATE)
        // A missing key gives -1, which maps to a null result, meaning no saved order.
        val savedOderModeOrdinal = prefs.getInt(pkey, -1)
        val res = if (savedOderModeOrdinal != -1) {
            // The enum ordinal is what gets stored, so the saved value depends on the declaration
            // order of SortOrder.
            ItemListViewModel.SortOrder.values()[savedOderModeOrdinal]
        } else null

        // A saved device-distance order with no current device location falls back to map-center
        // distance; with a location it is kept, and every other mode passes through unchanged.
        return if (res == ItemListViewModel.SortOrder.DistanceDeviceLocation) {
            if (LocationFactory.currentLocation(this) == null) {
                ItemListViewModel.SortOrder.DistanceMapCenter
            } else res
        } else res
    }

    override fun onDialogNegative(requestCode: Int, intent: Intent?) {
        // no-op
    }

    override fun onDialogDismissed(requestCode: Int) {
        // no-op
    }

    /**
     * Scroll to the saved position.
     */
    protected fun scrollToSavedPosition() {
        // A saved position of -1 means nothing was recorded, and then the list is left where it
        // is.
        when (val lm = recyclerView.layoutManager) {
            is LinearLayoutManager -> {
                val pos = viewModel.currentPosition()
                if (pos != -1) {
                    lm.scrollToPosition(pos)
                }
            }

            is GridLayoutManager -> {
                val pos = viewModel.currentPosition()
                if (pos != -1) {
                    lm.scrollToPosition(pos)
                }
            }
        }
    }

    /**
     * Rename the item with the ID [id]
     */
    fun renameItem(id: Long) {
        // An id that the view model cannot find shows no dialog.
        viewModel.findItemById(id)?.let { item ->
            val renameDlg = NameInputDialog()
            val bundle = Bundle()
            // Action 5 is the request code that onNameEntered treats as a rename.
            bundle.putInt("action", 5)
            // A one-element array; onNameEntered renames only its first id.
            bundle.putLongArray("itemIds", longArrayOf(item.id))
            bundle.putString("name.sug", item.label)
            bundle.putString("name.hint", getString(res.StringRes.name))
            renameDlg.arguments = bundle
            DialogHelper.showDialogIfAlive(this, renameDlg)
        }
    }

    fun showBasePathChooser(basePathName: String) {
        val dialog = FolderSelectDialogFragment()
        val args = Bundle()
        // A folder id of -1 is passed with the title and the base path name given by the caller.
        args.putLong("folderId", -1)
        args.putString("title", getString(StringRes.chooseBasePath))
        args.putString("base_path_name", basePathName)
        dialog.arguments = args
        DialogHelper.showDialogIfAlive(this, dialog)
    }

    /**
     * Save the position of the currently first visible item for later usage.
     */
    protected fun saveFirstVisiblePosition() {
        // findFirstVisibleItemPosition returns -1 when no row is visible, the same value
        // scrollToSavedPosition skips.
        when (val lm = recyclerView.layoutManager) {
            is LinearLayoutManager -> {
                viewModel.savePosition(lm.findFirstVisibleItemPosition())
            }

            is GridLayoutManager -> {
                viewModel.savePosition(lm.findFirstVisibleItemPosition())
            }
        }
    }

    override fun onDialogNeutral(requestCode: Int) {
        // no-op
    }

    override fun onNameEntered(
        requestCode: Int,
        text: String?,
        ids: LongArray?,
        args: Bundle?,
    ) {
        when (requestCode) {
            // A null or empty id array renames nothing; otherwise only the first id is renamed
            // with the entered text.
            5 -> ids?.also { itemIds ->
                itemIds.firstOrNull()?.also { id ->
                    viewModel.renameItem(id, text!!)
                }
            }

            // Code 129 is the one the new-folder menu dialog uses, and its text is passed to
            // setFilter; both branches expect non-null text.
            129 -> viewModel.setFilter(text!!)
        }
    }

    override fun closeActivity() {
        // Inside a folder, closing returns to the top level and keeps the activity open; only at
        // the top level is an interstitial offered before finishing.
        if (hasParentFolder()) {
            viewModel.currentItem = null
        } else {
            adHelper?.showInterstitial(this)
            finish()
        }
    }

    /**
     * Get the items of the folder [nodeId], sorted by item type and name.
     */
    override fun getItems(nodeId: Long): List<StoredItem> {
        // Folders and items are sorted first by descending itemType and then by name.
        return viewModel.getItemsInFolder(nodeId, "itemType DESC, name")
    }

    /**
     * Checks every row of the list, or clears the selection, keeping the view model's selection in step.
     */
    fun setAllSelected(selected: Boolean) {
        // Lists whose adapter is not a SelectableListAdapter are left unchanged.
        val adapter = recyclerView.adapter as? SelectableListAdapter<*> ?: return
        if (selected) {
            adapter.items.forEach { item ->
                adapter.selectedIds.add(item.id)
                // The view model is notified once per row with a copy of the growing selection;
                // for three rows it receives sets of size 1, 2 and 3, paired with each row.
                viewModel.onItemChecked(HashSet(adapter.selectedIds), item as? StoredItem)
            }
            // One full rebind after the loop redraws all the check states together.
            adapter.notifyDataSetChanged()
        } else {
            adapter.clearSelection()
            // Clearing sends an empty set and no item, so the view model drops its selection in a
            // single call.
            viewModel.onItemChecked(emptySet(), null)
        }
        actionMode?.invalidate()
    }

    /**
     * Show a item selection dialog.
     */
    fun showSelectedItemsDialog(exportOnly: Boolean) {
        // Only leaf ids are sent to the dialog; with none selected, no dialog is opened.
        val ids = viewModel.selectedLeafIds
        if (ids.isEmpty()) {
            return
        }

        val newFragment = DbItemsFragment()
        val bundle = Bundle()
        if (exportOnly) {
            // The export_only flag is added only when true, so the dialog sees it as absent
            // otherwise.
            bundle.putBoolean("export_only", true)
        }
        bundle.putInt("dbItemType", itemType)
        bundle.putLongArray("dbItemIDs", ids.toLongArray())

        newFragment.arguments = bundle
        DialogHelper.showDialogIfAlive(this, newFragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.itemList)

        frameLayout = findViewById(ViewIds.frameLayout)
        recyclerView = findViewById(ViewIds.recyclerView)

        // Two columns in a grid, if the resources ask for it.
        recyclerView.layoutManager = if (resources.getBoolean(BoolRes.useGridLayout)) {
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)
        }

        tvEmpty = findViewById(android.R.id.empty)

        // The title text fills the empty-list view.
        viewModel.titleData.observe(this) { newTitle ->
            tvEmpty.text = newTitle
        }

        folderHeaderContainer = findViewById(ViewIds.folderHeaderContainer)
        leftBorderView = findViewById(ViewIds.leftBorderView)
        tvHolderHeader = findViewById(ViewIds.tvHolderHeader)
        folderUpView = findViewById(ViewIds.folderUpView)
        folderUpView.setOnClickListener {
            onFolderUpClicked(viewModel, it)
        }

        // The emitted value is ignored; currentItem decides between showing the header for that
        // folder and hiding it.
        viewModel.itemSelected.observe(this) { _ ->
            viewModel.currentItem?.also { newCurrentFolder ->
                showFolderHeader(newCurrentFolder)
            } ?: hideFolderHeaderViews()
        }

        locationContainer = findViewById(ViewIds.locationContainer)
        tvLastLocation = findViewById(ViewIds.tvLastLocation)

        viewModel.locationText.observe(this@ItemListActivity) { newText ->
            if (!newText.isNullOrBlank()) {
                tvLastLocation.text = newText
                ViewAnimations.fadeIn(this, locationContainer)
            }
        }

        // Ads are set up only when the launching intent asks for them.
        if (intent.getBooleanExtra("show_ads", false)) {
            val appCtx = applicationContext
            val adHelper = BillingComponentProvider.get(appCtx).createAdHelper(appCtx)
            adHelper?.let { nnAdHelper ->
                val adsStub = findViewById<ViewStub>(ViewIds.adStub)
                // A layout without the ad stub still loads the interstitial.
                if (adsStub != null) {
                    nnAdHelper.loadBannerIntoStub(this, adsStub)
                }
                nnAdHelper.loadInterstitial(this)
                // The helper is kept only when one was created, which is what enables the later ad
                // calls.
                this.adHelper = nnAdHelper
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // These ids are the ones onOptionsItemSelected and onPrepareOptionsMenu match against; 131
        // to 134 sit in the sort submenu.
        menu.let { nnMenu ->
            nnMenu.add(0, 128, 0, StringRes.add).setIcon(DrawableIds.icAdd)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            nnMenu.add(0, 129, 2, StringRes.newFolder)
                .setIcon(DrawableIds.icNewFolder)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            val subMenu = nnMenu.addSubMenu(0, 130, 4, StringRes.orderBy)
            subMenu.add(0, 131, 0, StringRes.date)
            subMenu.add(0, 132, 0, res.StringRes.name)
            subMenu.add(0, 133, 0, StringRes.distanceToLocation)
            subMenu.add(0, 134, 0, StringRes.distanceToMapCenter)
            subMenu.item.setIcon(DrawableIds.icSort)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // Kept so that subclasses can reach the sort submenu after creation.
            subMenuOrderBy = subMenu
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ad view is destroyed after the base class has finished its own teardown.
        adHelper?.destroyAdView(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is routed through closeActivity, so inside a folder it goes up one level instead of
        // finishing.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            128 -> {
                startWizard()
                return true
            }

            129 -> {
                // The dialog's action 129 brings the entered name back through the 129 branch of
                // onNameEntered.
                val dlg = NameInputDialog()
                val args = Bundle()
                args.putString("title", getString(StringRes.newFolder))
                args.putString("name.hint", getString(res.StringRes.name))
                args.putString("name.sug", getString(StringRes.newFolder))
                args.putInt("action", 129)
                dlg.arguments = args
                DialogHelper.showDialogIfAlive(this, dlg)
                return true
            }

            131 -> {
                // Each sort entry only sets the view model's order; the enabled state of the
                // entries is refreshed in onPrepareOptionsMenu.
                viewModel.sortOrder = ItemListViewModel.SortOrder.Date
                return true
            }

            132 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.Name
                return true
            }

            133 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.DistanceDeviceLocation
                return true
            }

            134 -> {
                viewModel.sortOrder = ItemListViewModel.SortOrder.DistanceMapCenter
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Unbinding here pairs with the new binder created in onResume.
        locationTracker?.unbind()
        adHelper?.pauseAdView(this)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.also { nnMenu ->
            val mode = viewModel.sortOrder

            // Folders can be created only at the top level, so the entry is hidden inside a
            // folder.
            nnMenu.findItem(129)?.isVisible = !hasParentFolder()
            nnMenu.findItem(131)?.isEnabled = mode != ItemListViewModel.SortOrder.Date
            nnMenu.findItem(132)?.isEnabled = mode != ItemListViewModel.SortOrder.Name
            // Device-distance sorting is offered only when it is not already active and the view
            // model has a location.
            nnMenu.findItem(133)?.isEnabled =
                mode != ItemListViewModel.SortOrder.DistanceDeviceLocation && viewModel.hasLocation()
            nnMenu.findItem(134)?.isEnabled = mode != ItemListViewModel.SortOrder.DistanceMapCenter
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Every permission result is also passed to WizardLauncher with its request code.
        WizardLauncher.onPermissionResult(this, requestCode)
    }

    override fun onResume() {
        super.onResume()
        // A new binder is made on each resume rather than reusing the one unbound in onPause.
        locationTracker = TrackingServiceBinder(this)
        adHelper?.resumeAdView(this)
    }

    companion object
}
