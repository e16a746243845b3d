/*
 * Activity that lists map layers and, on wide layouts, shows the chosen layer's settings in a
 * second pane beside the list. It detects the two-pane layout in onCreate from the fl_details
 * container, and onLayerSelected then either swaps a details fragment in or starts a separate
 * details activity. Filtering is a round trip: showSelectionDialog pre-checks a multi-choice
 * dialog from the list fragment's current config, onResult turns the checked indices back into a
 * config, updates the filter label and rebuilds the menu so onPrepareOptionsMenu swaps the icon.
 * Clearing the tile cache is also a round trip: the cache is measured off the main thread, the
 * result is kept in tileCacheStats, a confirm dialog is shown, and onDialogResult deletes that
 * directory. Long-running tasks go through layerTaskRunner, which is created in onResume and
 * unbound in onPause.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.bulkdownload.LayerDatabase
import app.dialog2.AlertDialogFragment
import app.dialog2.DataListener
import app.dialog2.MultiChoiceDialogFragment
import app.geo.CancellableCallback
import app.geo.DateFormatter
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.Logger
import app.geo.MapImporter
import app.geo.UnitFormatter
import app.geo.ViewAnimations
import app.lrt.task.DeleteFilesTask
import app.lrt.task.DeleteDirTask
import app.lrt.task.FileSearchTask
import com.miberen.mapapp.lrt.LongRunningTaskConnector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AnimationResources
import res.IntIds
import res.ResStrings
import java.io.File
import java.io.IOException

/**
 * Shows the list of layers.
 * If the layout contains a details container, the details of a selected layer are shown in a second pane,
 * otherwise they are shown in a separate activity.
 */
class ManageLayersListFragmentActivity : AppCompatActivity(), ManageLayersListFragment.LayerSelectionListener,
    DataListener, AlertDialogFragment.Callback {

    /**
     * Assigned in onCreate from the fragment declared in the layout, so every method that reads it
     * depends on onCreate having run first.
     */
    private lateinit var listFragment: ManageLayersListFragment
    /**
     * True only when the layout contains fl_details; onLayerSelected and hideDetailsPane branch on
     * it.
     */
    private var dualPane = false
    private lateinit var filterTV: TextView
    /**
     * Placeholder shown in the details pane while no layer is selected; it stays null in
     * single-pane layouts, so the calls on it are skipped there.
     */
    private var hintView: TextView? = null
    /**
     * Replaced with a new connector on each onResume and unbound in onPause; before the first
     * resume it is null, and the safe calls then start no task at all.
     */
    private var layerTaskRunner: LongRunningTaskConnector? = null
    /**
     * Last tile cache measurement, read when the confirm dialog returns; it is not saved in the
     * instance state, so after recreation it is null and a confirmation deletes nothing.
     */
    private var tileCacheStats: CacheStats? = null
    /**
     * Shown once in onResumeFragments and then cleared, so the same message cannot appear twice.
     */
    private var pendingInfoMessage: String? = null

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again and pick the active filter icon.
     */
    private fun refreshFilter() {
        ViewAnimations.fadeIn(this, filterTV)
        invalidateOptionsMenu()
    }

    /**
     * The task runs with a progress dialog; if the runner is null because the activity is not
     * resumed, nothing is deleted.
     */
    private fun deleteDirWithDialog(file: File) {
        val d = DeleteDirTask(this, file)
        layerTaskRunner?.runTaskWithDialog(this, supportFragmentManager, d, false)
    }

    private fun resetFilter() {
        ViewAnimations.fadeOut(this, filterTV)
        invalidateOptionsMenu()
    }

    private fun onFilterClick(view: View) {
        showSelectionDialog()
    }

    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
        // ignore
    }

    /**
     * Option indices 0, 1 and 2 stand for overlays, hidden layers and built-in layers; onResult
     * reads the same indices, so the order of the array and of the checks must stay aligned.
     */
    private fun showSelectionDialog() {
        val dialog = MultiChoiceDialogFragment().apply {
            arguments = Bundle().apply {
                putInt("action", ACTION_FILTER)
                putString("title", this@ManageLayersListFragmentActivity.getString(StringRes.filter))
                putStringArray(
                    "slct.arr", arrayOf(
                        this@ManageLayersListFragmentActivity.getString(StringRes.overlays),
                        this@ManageLayersListFragmentActivity.getString(StringRes.hidden_layers),
                        this@ManageLayersListFragmentActivity.getString(StringRes.builtin_layers)
                    )
                )

                // All options start unchecked and are overwritten only when the fragment has a
                // config; a config with only hidden layers set gives [false, true, false].
                val zs = booleanArrayOf(false, false, false)
                listFragment.getFilterConfig()?.let { c ->
                    zs[0] = c.getOverlays()
                    zs[1] = c.getHiddenLayers()
                    zs[2] = c.getBuiltinLayers()
                }
                putBooleanArray("slct.states.arr", zs)
                putString("bt.pos.txt", this@ManageLayersListFragmentActivity.getString(StringRes.apply_filter))
            }
        }
        DialogHelper.showDialogIfAlive(this, dialog)
    }

    /**
     * Only ACTION_REMOVE_CACHE is acted on, and it deletes the directory measured by the
     * clear-tile-cache menu action.
     */
    override fun onDialogResult(requestCode: Int, intent: Intent?) {
        when (requestCode) {
            ACTION_REMOVE_CACHE -> {
                tileCacheStats?.also {
                    deleteDirWithDialog(it.file)
                }
            }
        }
    }

    /**
     * Passes the given layer to the list fragment.
     *
     * @param layerId the layer ID
     */
    fun selectLayer(layerId: Long) {
        listFragment.refreshLayers(layerId)
    }

    override fun onDialogNegative(requestCode: Int, intent: Intent?) {
        // ignore

    }

    override fun onDialogDismissed(requestCode: Int) {
        // ignore
    }

    /**
     * selected holds the indices of the checked options; for example [0, 2] gives overlays and
     * built-in layers true and hidden layers false. An inactive config fades the label out, but it
     * is still passed to the list fragment, replacing the previous filter.
     */
    override fun onResult(action: Int, selected: IntArray) {
        when (action) {
            ACTION_FILTER -> {
                val c = ManageLayersListFragment.FilterConfig().apply {
                    setOverlays(MultiChoiceDialogFragment.contains(selected, 0))
                    setHiddenLayers(MultiChoiceDialogFragment.contains(selected, 1))
                    setBuiltinLayers(MultiChoiceDialogFragment.contains(selected, 2))
                }
                if (c.isActive()) {
                    filterTV.text = c.getLabel(this)
                    refreshFilter()
                } else resetFilter()
                listFragment.setFilterConfig(c)
            }
        }
    }

    override fun onDialogNeutral(requestCode: Int) {
        // ignore
    }

    /**
     * In two-pane mode the hint is hidden and the details container gets a new
     * MapLayerSettingsFragment carrying the layerId argument; otherwise the same id is passed as
     * an extra to the details activity, which opens with the custom transition.
     */
    override fun onLayerSelected(layerId: Long) {
        if (dualPane) {
            hintView?.visibility = View.GONE
            val detailsFragment = MapLayerSettingsFragment().apply {
                val args = Bundle()
                args.putLong("layerId", layerId)
                arguments = args
            }
            supportFragmentManager.beginTransaction().replace(R.id.fl_details, detailsFragment).commit()
        } else {
            val intent = Intent(this, ManageLayerDetailsFragmentActivity::class.java)
            intent.putExtra("layerId", layerId)
            startActivity(intent)
            overridePendingTransition(AnimationResources.activity_enter, AnimationResources.activity_exit)
        }
    }

    /** Refreshes the list after the details pane changed the layer [layerId]. */
    fun onLayerUpdated(layerId: Long) {
        listFragment.refreshLayers(layerId)
    }

    /** Closes the details pane of a deleted layer and refreshes the list. */
    fun onLayerDeleted() {
        // Hiding the pane first ensures no settings of the deleted layer remain visible while the
        // list reloads.
        hideDetailsPane()
        listFragment.refreshLayers()
    }

    // Removes the details fragment in the two pane view and shows the hint again
    fun hideDetailsPane() {
        if (dualPane) {
            hintView?.visibility = View.VISIBLE
            supportFragmentManager.findFragmentById(R.id.fl_details)?.also {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
        }
    }

    /**
     * Results are forwarded to MapImporter after super, so import requests started from this
     * screen are completed here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        MapImporter.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * setContentView must precede the view and fragment lookups below, which rely on the inflated
     * layout.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val enableActionbarHome = true
        setContentView(R.layout.activity_allmaps)

        // The cast fails if the layout lacks a ManageLayersListFragment with this id.
        listFragment = supportFragmentManager.findFragmentById(R.id.fragment_list) as ManageLayersListFragment
        filterTV = findViewById<View>(R.id.filter_info) as TextView
        filterTV.setOnClickListener { onFilterClick(it) }
        supportActionBar.apply {
            if (this != null) {
                setDisplayShowTitleEnabled(true)
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(enableActionbarHome)

            }
        }

        // The presence of the details container alone selects two-pane mode.
        if (findViewById<View>(R.id.fl_details) != null) {
            dualPane = true
            hintView = findViewById<View>(R.id.noitemselected) as TextView?

            if (savedInstanceState != null) {
                // Only the presence of the key is checked; onSaveInstanceState writes it solely
                // when the hint was hidden.
                if (savedInstanceState.containsKey("ntmtv.hdn"))
                    hintView?.visibility = View.GONE
            }
        }

        // Opening the layer from the start extra only on a fresh start keeps a recreated activity
        // from reopening it over restored state; the 0 default is never used because hasExtra is
        // checked first.
        if (savedInstanceState == null && intent != null) {
            if (intent.hasExtra("layerId")) {
                onLayerSelected(intent.getLongExtra("layerId", 0L))
            }
        }
    }

    /**
     * The filter item is added with the plain icon; onPrepareOptionsMenu then picks the active or
     * plain icon from the current config.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, StringRes.filter)
            .setIcon(DrawableResIds.ic_filter)
            .setCheckable(true)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_MORE, Menu.NONE, StringRes.more)
            .setIcon(DrawableResIds.ic_more)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_COMPARE_MAPS, Menu.NONE, StringRes.compare_maps)
            .setIcon(IntIds.ic_compare)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // StorageManager.ACTION_MANAGE_STORAGE exists only from API level 25, so the item is not
        // offered on older systems.
        if (Build.VERSION.SDK_INT >= 25) {
            menu.add(Menu.NONE, MENU_MANAGE_STORAGE, Menu.NONE, StringRes.manage_storage).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        // Without a showAsAction flag this item stays in the overflow menu.
        menu.add(Menu.NONE, MENU_CLEAR_TILE_CACHE, Menu.NONE, StringRes.clear_tile_cache)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_FILTER -> {
                showSelectionDialog()
                return true
            }
            // The up button finishes this activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                return true
            }
            MENU_MORE -> {
                /*
                 * Show menu dialog with further actions.
                 */
                val d = MenuDialogFragment()
                DialogHelper.showDialogIfAlive(this@ManageLayersListFragmentActivity, d)
                return true
            }
            MENU_COMPARE_MAPS -> {
                startActivity(Intent(this, CompareMapsActivity::class.java))
                return true
            }
            MENU_MANAGE_STORAGE -> {
                try {
                    // If no activity handles the intent, the exception is shown as a toast and
                    // logged, and the item still counts as handled.
                    this.startActivity(Intent(android.os.storage.StorageManager.ACTION_MANAGE_STORAGE))
                } catch (e: Exception) {
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    Logger.logException(e)
                }

                return true
            }
            MENU_COPY_DB -> {
                try {
                    // The database file is copied only when the fixed target directory already
                    // exists; copy failures are only logged.
                    val file = applicationContext.getDatabasePath("layers.db")
                    val dst = File("/mnt/shared/genymotion_shared")
                    if (dst.exists()) {
                        FileUtils.copyFileToDir(file!!, dst)
                    }
                } catch (e: IOException) {
                    Logger.logException(e)
                }

                return true
            }
            MENU_RESET_LAYERS -> {
                val builder = AlertDialog.Builder(this)
                    .setMessage("Really reset the layers? You will loose all changes you have made.")
                    .setPositiveButton(StringRes.reset_layers) { di, i -> ignoreDialogClick(di, i) }
                    .setNegativeButton(android.R.string.cancel, null)
                builder.create().show()
                return true
            }
            MENU_DB_INFO -> {
                // Reading the version metadata and the file system statistics happens on the IO
                // dispatcher; the dialog is built back on the main dispatcher.
                val db = LayerDatabase.getInstance(this)
                val dataRootDir = AppHelper.getDataRootDir(this)
                CoroutineScope(Dispatchers.Main).launch {
                    val s = withContext(Dispatchers.IO) {
                        val meta = db.readLatestMeta()!!
                        val s = StorageSnapshot(meta)
                        val stat = StatFs(dataRootDir.absolutePath)
                        // Converting to Long before multiplying keeps large volumes from
                        // overflowing Int; for example 4096-byte blocks times 1000 free blocks
                        // give 4,096,000 bytes of free space on the volume holding the data root.
                        s.size = stat.blockSize.toLong() * stat.freeBlocks
                        s.file = dataRootDir

                        return@withContext s
                    }
                    val builder = AlertDialog.Builder(this@ManageLayersListFragmentActivity)
                    val v = layoutInflater.inflate(R.layout.dlg_db_version_info, null)
                    v.findViewById<TextView>(R.id.versionTV).text = s.versionInfo.version.toString()
                    v.findViewById<TextView>(R.id.versionDateCreatedTV).text =
                        DateFormatter(this@ManageLayersListFragmentActivity).formatDate(s.versionInfo.time)
                    val pathTV = v.findViewById<TextView>(R.id.pathTV)
                    pathTV.text = s.file!!.absolutePath
                    v.findViewById<TextView>(R.id.sizeTV).text =
                        UnitFormatter.formatByteSize(this@ManageLayersListFragmentActivity, s.size)

                    builder.setView(v)
                        .setPositiveButton(android.R.string.ok, null)
                    builder.create().show()
                }
                return true
            }
            MENU_CLEAR_TILE_CACHE -> {
                /*
                 * Calculate the total size of the tilecache
                 */
                CoroutineScope(Dispatchers.Main).launch {
                    var error: Throwable? = null

                    // Counts and sizes every file under tilecache on the IO dispatcher; for three
                    // files of 100, 200 and 700 bytes the stats become count 3 and size 1000. If
                    // the walk throws, the stats keep whatever was counted up to that point.
                    val stats = withContext(Dispatchers.IO) {
                        val file = File(AppHelper.getDataRootDir(this@ManageLayersListFragmentActivity), "tilecache/")
                        val stats = CacheStats(file)
                        try {
                            FileUtils.walkFiles(file, object : CancellableCallback<File> {
                                override fun deliver(t: File) {
                                    stats.count++
                                    stats.size = stats.size + t.length()
                                }

                                // Returning false means the walk is never cancelled early.
                                override fun isCancelled(): Boolean = false
                            })
                        } catch (e: Exception) {
                            error = e
                        }
                        return@withContext stats
                    }

                    // Stored so that onDialogResult knows which directory to delete once the user
                    // confirms.
                    tileCacheStats = stats

                    val cd = AlertDialogFragment()
                    cd.arguments = Bundle().apply {
                        putString("title", getString(StringRes.clear_tile_cache))
                        putString("bt.pos.txt", getString(ResStrings.delete))
                        val msg =
                            "The directory ${stats.file} contains ${stats.count} files (${UnitFormatter
                                .formatByteSize(this@ManageLayersListFragmentActivity, stats.size)})\n${getString(
                                StringRes.clear_tile_cache
                            )}"
                        putString("msg", msg)
                        // This action value is what onDialogResult matches to start the deletion.
                        putInt("action", ACTION_REMOVE_CACHE)
                    }
                    DialogHelper.showDialog(supportFragmentManager, cd)
                }

                return true
            }
            MENU_FIND_UNDERSCORE_FILES -> {
                /*
                 * Find files that have a name ending with _.
                 */
                val root = AppHelper.getDataRootDir(this)
                // Searches every file under the data root whose name ends with an underscore; the
                // runner starts it without a progress dialog and reports an error if it cannot
                // start.
                val task = FileSearchTask(
                    activity = this,
                    startDir = root,
                    type = FileSearchTask.SearchTargetType.FILE,
                    match = FileSearchTask.SearchMatchType.ENDSWITH,
                    matchExpr = "_"
                )
                layerTaskRunner?.startTaskOrError(this, supportFragmentManager, task)
                return true
            }
            MENU_DELETE_UNDERSCORE_FILES -> {
                /*
                 * Delete all files that end with an underscore.
                 */
                val root = AppHelper.getDataRootDir(this)
                // Deletes files under the data root whose names end with an underscore, using the
                // same runner as the search task.
                val task = DeleteFilesTask(
                    activity = this,
                    startDir = root,
                    match = DeleteFilesTask.DeleteMatchType.ENDSWITH,
                    matchExpr = "_"
                )
                layerTaskRunner?.startTaskOrError(this, supportFragmentManager, task)
                return true
            }
        }
        // Unhandled ids go to the superclass, which returns false for unknown items.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Collects the database version metadata together with a directory and a byte count for the
     * database info dialog.
     */
    private class StorageSnapshot(val versionInfo: LayerDatabase.VersionMeta) {
        var file: File? = null
        var size: Long = 0
    }

    /**
     * Result of a tile cache walk: the measured directory, the number of files and their total
     * length in bytes.
     */
    private class CacheStats(val file: File) {
        var count: Int = 0
        var size: Long = 0
    }

    public override fun onPause() {
        super.onPause()
        // Paired with onResume, which creates a fresh connector each time the activity comes back.
        layerTaskRunner?.unbind()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val filterItem = menu.findItem(MENU_FILTER)
        val c = listFragment.getFilterConfig()
        // The active icon is used only when a config exists and reports itself active; a null
        // config shows the plain icon.
        filterItem.setIcon(if (c != null && c.isActive()) DrawableResIds.ic_filter_active else DrawableResIds.ic_filter)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwarded before super so that MapImporter can continue a request that was waiting for
        // permissions.
        MapImporter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onResume() {
        super.onResume()
        // A new connector per resume, matching the unbind in onPause.
        layerTaskRunner = LongRunningTaskConnector(this)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Shown from onResumeFragments so the dialog is added only after the fragments have
        // resumed.
        pendingInfoMessage?.also {
            DialogHelper.showInfo(this, it)
            pendingInfoMessage = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is written only when the hint is hidden; a visible hint needs nothing, because
        // it is visible by default in the layout.
        hintView?.also {
            if (it.visibility == View.GONE) {
                outState.putBoolean("ntmtv.hdn", true)
            }
        }
    }

    /**
     * ACTION values distinguish dialog results; MENU values are item ids and must differ from each
     * other and from android.R.id.home, which onOptionsItemSelected also handles.
     */
    companion object {
        private const val ACTION_FILTER = 1
        private const val ACTION_REMOVE_CACHE = 134

        private const val MENU_FILTER = 10
        private const val MENU_RESET_LAYERS = 11
        private const val MENU_DB_INFO = 12
        private const val MENU_CLEAR_TILE_CACHE = 14
        private const val MENU_FIND_UNDERSCORE_FILES = 15
        private const val MENU_DELETE_UNDERSCORE_FILES = 16
        private const val MENU_MANAGE_STORAGE = 17
        private const val MENU_COPY_DB = 18
        private const val MENU_COMPARE_MAPS = 20
        private const val MENU_MORE = 2300
    }
}
