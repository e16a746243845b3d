/*
 * Shows the settings for one tiled map layer and lets the user delete its cached tiles or the
 * whole layer. onCreate takes the layer id from the arguments, reads the active map layer id from
 * default preferences and loads the layer record and the layer itself. onCreateView binds the
 * views only when the layer loaded, then counts the cache directory on an IO coroutine, reusing
 * per-layer results for a minute. Request codes route the actions: 123 confirms deleting cached
 * files through a DeleteDirTask, 0 deletes the layer, and 1 carries a rename back through
 * onActivityResult. The task connector exists only between onResume and onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase
import app.dialog2.AlertDialogFragment
import app.dialog2.NameInputDialog
import app.geo.CancellableCallback
import app.geo.DeviceUtils
import app.geo.DialogHelper
import app.geo.FileUtils
import app.geo.ScreenUtils
import app.geo.UnitFormatter
import app.lrt.task.DeleteDirTask
import app.lrt.task.LongRunningTask

import com.miberen.mapapp.lrt.LongRunningTaskCallbacks
import com.miberen.mapapp.lrt.LongRunningTaskConnector
import com.miberen.mapapp.util.FileBrowseActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import res.StringRes

import java.io.File
import java.util.HashMap

/**
 * Dialog results arrive through AlertDialogFragment.Callback and are told apart only by the
 * request code set with setTargetFragment.
 */
class MapLayerSettingsFragment : Fragment(), AlertDialogFragment.Callback {

    /**
     * Stays -1 when the arguments carry no "layerId", and every database lookup then uses -1.
     */
    private var layerId = -1L
    private var layerInfo: LayerDatabase.LayerInfo? = null
    private var tiledLayer: TiledMapLayer? = null

    private lateinit var layerManager: LayerDatabase
    private var cacheDir: File? = null

    private var taskController: LongRunningTaskConnector? = null
    /**
     * Set to false while the code itself changes activeSwitch, so that onActiveSwitchChanged
     * ignores the change it causes.
     */
    private var handleSwitchEvents = true

    /**
     * Read from "map.layer.id". While it equals layerId, the layer cannot be hidden or deleted
     * from this screen.
     */
    private var mapLayerId = -1L

    /**
     * Only the finish of this layer's own delete task is handled. Start and progress events are
     * ignored.
     */
    private val taskListener = object : LongRunningTaskCallbacks.Callbacks() {

        override fun onTaskFinished(taskId: String, msg: String, success: Boolean) {
            if (taskId == deleteTaskId) {
                // The work is posted through a view, so it runs on the UI thread.
                // refreshStats(false) skips the cache, so the emptied directory is counted again.
                activeSwitch.post {
                    refreshStats(false)
                    deleteButton.isEnabled = true
                }
            }
        }

        override fun onTaskStarted(task: LongRunningTask) {
        }

        override fun onTaskProgress(taskId: String, current: Long, total: Long, prgMsg: CharSequence) {
        }
    }

    private lateinit var activeSwitch: SwitchCompat
    private lateinit var asOverlaySwitch: SwitchCompat
    private lateinit var tileCountTV: TextView
    private lateinit var dirSizeTV: TextView
    private lateinit var layerNameTV: TextView
    private lateinit var deleteButton: Button

    /**
     * Built from the layer id, so layer 42 gives "tsk.del.dir_42". The same value names the
     * DeleteDirTask and is matched in onTaskFinished.
     */
    private val deleteTaskId: String
        get() = "tsk.del.dir_$layerId"

    /**
     * Shows the tile count and size, either from cacheStatsByLayer or by walking cacheDir on
     * Dispatchers.IO and then showing the result on the main thread.
     */
    private fun refreshStats(useCacheDuringRefresh: Boolean) {
        if (useCacheDuringRefresh) {
            // cached stats are reused for one minute
            val cacheEntry = cacheStatsByLayer[layerId]
            // An entry is reused only if it is younger than 60000 ms. Older or missing entries
            // fall through to a fresh walk.
            if (cacheEntry != null && System.currentTimeMillis() - cacheEntry.timestamp < 1000 * 60) {
                showStats(cacheEntry)
                return
            }
        }

        // A local copy lets the null check hold inside the coroutine.
        val cacheDir = this.cacheDir
        if (cacheDir == null || !cacheDir.exists()) {
            tileCountTV.setText(res.StringRes.noData)
            dirSizeTV.setText(res.StringRes.noData)
        } else {
            // This scope is not tied to the fragment's lifecycle, so the result is checked against
            // the activity before it is used.
            val scope = CoroutineScope(Dispatchers.Main)
            scope.launch {
                val accumulator = withContext(Dispatchers.IO) {
                    // The block size lets the accumulator count each file's allocated size next to
                    // its real length.
                    val blockSize = FileUtils.getBlockSize(cacheDir)
                    val accumulator = BlockSizeAccumulator(blockSize)
                    FileUtils.walkFiles(cacheDir, accumulator)
                    accumulator
                }
                val activity = this@MapLayerSettingsFragment.activity
                // When the activity is gone or unusable, the walk's result is dropped and nothing
                // is cached.
                if (activity != null && DeviceUtils.isActivityUsable(activity)) {
                    showStats(accumulator.stats)

                    // The timestamp is set only when the result is stored, which starts its
                    // one-minute lifetime.
                    accumulator.stats.timestamp = System.currentTimeMillis()
                    cacheStatsByLayer[layerId] = accumulator.stats
                }
            }
        }
    }

    private fun showStats(stats: DirSizeStats) {
        val ctx = requireContext()
        tileCountTV.text = stats.count.toString()
        val unitFormatter = UnitFormatter
        // The on-disk size comes first and the summed file lengths follow in parentheses.
        dirSizeTV.text = StringBuilder(unitFormatter.formatByteSize(ctx, stats.diskBytes)).append(" (")
            .append(unitFormatter.formatByteSize(ctx, stats.sizeBytes)).append(")").toString()
        // The button stays disabled when no files were counted.
        deleteButton.isEnabled = stats.count > 0
    }

    /**
     * Deletes the whole layer: it starts removing the cache directory if one exists, removes the
     * layer from LayerDatabase on IO, and then tells the hosting activity. Screen orientation
     * stays locked in between.
     */
    private fun deleteLayerFiles() {
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            ScreenUtils.setOrientationLocked(activity, true)

            val cacheDir = this@MapLayerSettingsFragment.cacheDir
            if (cacheDir != null && cacheDir.exists()) {
                // This only hands the directory removal to the task connector. The database
                // deletion below does not wait for the task to finish.
                startDeleteTask()
            }

            withContext(Dispatchers.IO) {
                LayerDatabase.getOrCompute(requireContext()).deleteLayer(layerId)
            }

            ScreenUtils.setOrientationLocked(activity, false)
            Toast.makeText(activity, StringResIds.layerDeleted, Toast.LENGTH_SHORT).show()

            // The list activity is told to update its list, and the details activity closes
            // itself.
            when (val a = activity) {
                is ManageLayersListFragmentActivity -> a.onLayerDeleted()
                is ManageLayerDetailsFragmentActivity -> a.finish()
            }
        }
    }

    private fun isDeletable(layerInfo: LayerDatabase.LayerInfo): Boolean {
        // A layer can be deleted if it is user-defined or if its class name is listed in
        // deletableClassNames.
        return layerInfo.userDefined || deletableClassNames.contains(layerInfo.className)
    }

    private fun onActiveSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!handleSwitchEvents) {
            return
        }

        // Unchecking the layer that is currently the map layer is reverted, and the user is told
        // why.
        if (!isChecked && layerId == mapLayerId) {
            // Without this guard, setting isChecked back to true would call this listener again
            // and save the visibility.
            handleSwitchEvents = false
            activeSwitch.isChecked = true
            handleSwitchEvents = true

            showCannotDeleteActiveLayer()
        } else {
            // The new visibility is saved, and only the list activity is told about it.
            layerManager.setLayerVisible(layerId, isChecked)

            val a = activity
            if (a is ManageLayersListFragmentActivity) {
                a.onLayerUpdated(layerId)
            }
        }
    }

    /**
     * Saves the overlay flag as soon as it changes and tells the list activity about it.
     */
    private fun onOverlaySwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        layerManager.setLayerOverlay(layerId, isChecked)

        val a = activity
        if (a is ManageLayersListFragmentActivity) {
            a.onLayerUpdated(layerId)
        }
    }

    private fun openDirBrowser(v: View) {
        // When the layer has no cache directory, tapping the path does nothing.
        val dir = cacheDir ?: return

        val intent = Intent(activity, FileBrowseActivity::class.java)
        intent.putExtra("start.dir", dir.absolutePath)
        startActivity(intent)
    }

    private fun confirmDelete(v: View) {
        val dlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("title", getString(res.StringRes.confirm))
        args.putString("bt.pos.txt", getString(res.StringRes.confirm))
        args.putString("msg", getString(StringResIds.confirmDeleteMsg))
        dlg.arguments = args
        // Request code 123 brings the confirmation back to onDialogResult, which starts the cache
        // delete task.
        dlg.setTargetFragment(this, 123)
        DialogHelper.showDialogIfAlive(activity, dlg)
    }

    /**
     * Shows a message only, because the positive button is hidden.
     */
    private fun showCannotDeleteActiveLayer() {
        val dlg = AlertDialogFragment()
        val args = Bundle()
        args.putString("msg", getString(StringResIds.cannotDeleteActiveLayer))
        args.putBoolean("bt.pos.visible", false)
        dlg.arguments = args
        DialogHelper.showInParent(this, dlg)
    }

    /**
     * Needs cacheDir to be set. It removes the bulk-download rows for this directory first and
     * then runs DeleteDirTask with a progress dialog.
     */
    private fun startDeleteTask() {
        val ctx = requireActivity()
        // we will first clean up and delete the entries from the bulk download DB
        val downloadDBHelper = BulkDownloadStore.getOrCompute(ctx)
        // Matches bulk-download rows whose tcCachePath equals this layer's cache directory path.
        val itemIds = downloadDBHelper.queryIds(
            "tcCachePath=?", arrayOf(cacheDir!!.absolutePath)
        )
        // A null or empty result skips the delete.
        if (itemIds?.isNotEmpty() == true) {
            downloadDBHelper.deleteAll(itemIds)
        }

        val task = DeleteDirTask(ctx, deleteTaskId, cacheDir!!)
        // The notification reopens the current activity class with this layer id. SINGLE_TOP
        // reuses an instance that is already on top, and the PendingIntent fires only once.
        val intent = Intent(ctx.applicationContext, ctx.javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("layerId", layerId)
        task.pendingIntent =
            PendingIntent.getActivity(
                ctx.applicationContext,
                0,
                intent,
                DeviceUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT)
            )

        // Before onResume, or after onPause, taskController may be null or unbound, and then the
        // task does not run here.
        taskController?.runTaskWithDialog(ctx, parentFragmentManager, task, false)
    }

    /**
     * Code 0 comes from the delete-layer menu dialog. Code 123 comes from the delete-cache dialog,
     * and the button is disabled until the task's finish refreshes the stats.
     */
    override fun onDialogResult(requestCode: Int, result: Intent?) {
        when (requestCode) {
            0 -> deleteLayerFiles()
            123 -> {
                deleteButton.isEnabled = false
                startDeleteTask()
            }
        }
    }

    override fun onDialogNeutral(requestCode: Int) {

    }

    override fun onDialogNegative(requestCode: Int, result: Intent?) {
    }

    override fun onDialogDismissed(requestCode: Int) {
    }

    /**
     * Handles the rename result. The new label is saved under the first id in "itemIds", and the
     * shown name changes even when no id came back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 1) {
            if (data != null) {
                val newName = data.getStringExtra("name")
                val ids: LongArray? = data.getLongArrayExtra("itemIds")
                val layerId: Long? = ids?.firstOrNull()
                if (layerId != null) {
                    val values = ContentValues()
                    values.put("label", newName)
                    layerManager.updateLayer(layerId, values)
                }
                layerNameTV.text = newName
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a "layerId" argument, the default of -1 is kept.
        arguments?.apply {
            if (containsKey("layerId")) {
                layerId = getLong("layerId")
            }
        }

        setHasOptionsMenu(true)
        val ctx = requireActivity()

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        mapLayerId = prefs.getLong("map.layer.id", -1)

        layerManager = LayerDatabase.getOrCompute(ctx)
        layerInfo = layerManager.getLayerById(layerId)
        tiledLayer = layerManager.loadLayer(ctx, layerId)

        // When the layer cannot be loaded, its record is deleted and the activity finishes.
        // onCreateView then binds no views.
        if (tiledLayer == null) {
            Toast.makeText(activity, "Layer could not be created!", Toast.LENGTH_SHORT).show()
            layerManager.deleteLayer(layerId)
            ctx.finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // With no layer record, no menu items are added. Item 1 renames the layer and item 0
        // deletes it.
        val li = layerInfo ?: return
        if (li.userDefined) {
            menu.add(0, 1, 0, StringResIds.renameLayer).setIcon(DrawableIds.icRename)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        if (isDeletable(li)) {
            menu.add(0, 0, 0, StringResIds.deleteLayer).setIcon(DrawableIds.icDelete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(LayoutIds.fragmentLayerSettings, container, false)
        val context = requireContext()

        // All views are bound inside this block, so with a null tiledLayer the lateinit views stay
        // uninitialized.
        tiledLayer?.apply {
            this@MapLayerSettingsFragment.cacheDir = AppHelper.getLayerCacheDir(context, this)

            activeSwitch = rootView.findViewById(ResourceIds.switchActive)
            activeSwitch.isChecked = layerManager.isLayerVisible(layerId)
            activeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                onActiveSwitchChanged(
                    buttonView, isChecked
                )
            }

            asOverlaySwitch = rootView.findViewById(ResourceIds.switchAsOverlay)
            // Pure overlay layers hide the switch. Otherwise it starts checked only for
            // BaseLayerAndOverlay.
            asOverlaySwitch.visibility =
                if (layerType != TiledMapLayer.LayerType.Overlay) View.VISIBLE else View.GONE
            if (asOverlaySwitch.visibility == View.VISIBLE) {
                asOverlaySwitch.isChecked = layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay
                asOverlaySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onOverlaySwitchChanged(buttonView, isChecked)
                }
            }
            val overlayNotBaseTV = rootView.findViewById<TextView>(ResourceIds.tvLayerType)
            overlayNotBaseTV.setText(if (tiledOverlay) StringResIds.labelLayerOverlay else StringResIds.labelLayerBase)

            layerNameTV = rootView.findViewById(ResourceIds.tvLayerName)
            layerNameTV.text = getLocalizedLabel(context)

            val descr = this@MapLayerSettingsFragment.layerInfo?.description
            if (!descr.isNullOrBlank()) {
                val descTV = rootView.findViewById<TextView>(ResourceIds.tvLayerDesc)
                descTV.text = descr
                (descTV.parent as ViewGroup).visibility = View.VISIBLE
            }

            val dirTV: TextView = rootView.findViewById(ResourceIds.tvCacheDir)
            // Falls back to a "no directory" text when the layer has no cache directory.
            dirTV.text = this@MapLayerSettingsFragment.cacheDir?.absolutePath ?: getString(StringResIds.noDirectory)
            dirTV.setOnClickListener { v -> openDirBrowser(v) }

            tileCountTV = rootView.findViewById(ResourceIds.tvTileCount)
            dirSizeTV = rootView.findViewById(ResourceIds.tvDirSize)
            deleteButton = rootView.findViewById(ResourceIds.btDelete)
            // Stays disabled until showStats counts at least one file.
            deleteButton.isEnabled = false
            deleteButton.setOnClickListener { v -> confirmDelete(v) }

            // The first display may reuse stats cached within the last minute.
            refreshStats(true)
        }

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> {
                // The active map layer cannot be deleted. For other layers, confirming delivers
                // request code 0 to onDialogResult.
                if (layerId == mapLayerId) {
                    showCannotDeleteActiveLayer()
                } else {
                    val dlg = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(StringResIds.deleteLayer))
                    args.putString("msg", getString(StringResIds.confirmDeleteLayer))
                    args.putString("bt.pos.txt", getString(res.StringRes.confirm))
                    dlg.arguments = args
                    dlg.setTargetFragment(this, 0)
                    DialogHelper.showDialogIfAlive(activity, dlg)
                }
                return true
            }

            1 -> {
                val dlg = NameInputDialog()
                val args = Bundle()

                args.putString("title", getString(StringResIds.renameLayer))
                args.putString("name.hint", getString(res.StringRes.nameHint))
                // Suggests the layer's current localized label as the new name.
                args.putString("name.sug", tiledLayer!!.getLocalizedLabel(requireContext()))
                args.putLongArray("itemIds", longArrayOf(layerId))
                dlg.arguments = args
                // The entered name comes back to onActivityResult with request code 1.
                dlg.setTargetFragment(this, 1)
                DialogHelper.showInParent(this, dlg)
                return true
            }

            // Item 2 walks cacheDir on IO and shows the average, smallest and largest tile size
            // together with the tile count.
            2 -> {
                val scope = CoroutineScope(Dispatchers.Main)
                scope.launch {
                    val tileStats = withContext(Dispatchers.IO) {
                        val tileStats = TileSizeStats()
                        FileUtils.walkFiles(cacheDir, tileStats)
                        tileStats
                    }
                    val activity = this@MapLayerSettingsFragment.activity
                    if (activity != null && DeviceUtils.isActivityUsable(activity)) {
                        val dlg = AlertDialogFragment()
                        val args = Bundle()
                        args.putString("msg", "Average Tile Size")

                        val unitFormatter = UnitFormatter
                        val avgSize = unitFormatter.formatByteSize(activity, tileStats.getAverageSize())
                        val minSize = unitFormatter.formatByteSize(activity, tileStats.minSize)
                        val maxSize = unitFormatter.formatByteSize(activity, tileStats.maxSize)
                        val tileCount = "\n\nTile count:     ${tileStats.fileCount}"
                        args.putString(
                            "msg",
                            "Avg tile size: $avgSize" + "\nMin tile size: $minSize" + "\nMax tile size: $maxSize$tileCount"
                        )
                        dlg.arguments = args
                        DialogHelper.showDialogIfAlive(activity, dlg)
                    }
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // While paused, the connector is unbound, so a delete task that finishes now is not
        // reported to taskListener. onResume creates a new connector.
        taskController?.unbind()
    }

    override fun onResume() {
        super.onResume()

        taskController = LongRunningTaskConnector(requireActivity(), taskListener, null)
    }

    /**
     * Receives each file from FileUtils.walkFiles. For regular files only, it adds the length to
     * sizeBytes and the length rounded by FileUtils.alignToBlockSize to diskBytes.
     */
    private class BlockSizeAccumulator(private val blockSize: Long) : CancellableCallback.CancellableBase<File>() {
        val stats = DirSizeStats()

        override fun deliver(data: File) {
            accumulate(data)
        }

        fun accumulate(f: File) {
            if (f.isFile) {
                stats.count += 1

                stats.sizeBytes += f.length()
                stats.diskBytes += FileUtils.alignToBlockSize(f.length(), blockSize)
            }
        }
    }

    /**
     * sizeBytes sums file lengths, diskBytes sums the block-rounded sizes, and timestamp marks
     * when the entry was cached.
     */
    private class DirSizeStats {
        var sizeBytes = 0L
        var diskBytes = 0L
        var count = 0
        var timestamp = 0L
    }

    /**
     * Collects the size of each non-empty regular file met by the walk.
     */
    private class TileSizeStats : CancellableCallback.CancellableBase<File>() {
        var totalBytes = 0L
            private set

        var fileCount = 0
            private set

        /**
         * The minimum starts at Long.MAX_VALUE and the maximum at Long.MIN_VALUE, so the first
         * file sets both. With no files they keep these extremes.
         */
        var minSize = Long.MAX_VALUE
            private set

        var maxSize = Long.MIN_VALUE
            private set

        /**
         * Uses integer division, so three files totalling 10 bytes average 3. The result is -1
         * when no file was counted.
         */
        fun getAverageSize(): Long {
            return if (fileCount > 0) {
                totalBytes / fileCount
            } else -1
        }

        override fun deliver(data: File) {
            addFile(data)
        }

        fun addFile(file: File) {
            // Zero-length files and directories are left out of the count, the sum and the min and
            // max.
            if (file.isFile && file.length() > 0) {
                fileCount++
                totalBytes += file.length()
                minSize = Math.min(minSize, file.length())
                maxSize = Math.max(maxSize, file.length())
            }
        }
    }

    companion object {
        /**
         * Lives in the companion, so the stats cached for a layer id outlive a single fragment
         * instance. Each entry is replaced after each fresh walk.
         */
        private val cacheStatsByLayer = HashMap<Long, DirSizeStats>()

        /**
         * Layers whose class name appears here can be deleted even when they are not user-defined.
         */
        private val deletableClassNames = arrayListOf(
            VectorTileLayer::class.java.name,
            "com.miberen.mapapp.OSCPTCInfo", "com.miberen.mapapp.OSSingleCPTCInfo"
        )
    }

}
