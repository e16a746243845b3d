/*
 * Shows the live progress of a running map-tile bulk download and lets the user stop or restart
 * it. On resume it creates a LongRunningTaskConnector. When connected, it binds the current
 * MapCacheDownloadTask and registers itself as that task's listener for tile-area events, while
 * progress arrives through progressListener. Progress callbacks post to rootView, so labels and
 * the circular view change on the UI thread. The private state field drives the single menu item:
 * STOP cancels, RESTART rebuilds the task from its BulkDownloadStore record, and DISABLED turns
 * the item off. On success it opens the cached-maps list and finishes the activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import base.BaseStringRes
import base.ColorRes
import app.bulkdownload.BulkDownloadStore
import app.geo.DeviceUtils
import app.geo.FileUtils
import app.geo.Measurement
import app.geo.UnitFormatter
import app.lrt.task.LongRunningTask
import com.miberen.mapapp.lrt.LongRunningTaskCallbacks
import com.miberen.mapapp.lrt.LongRunningTaskConnector
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CircularProgressView
import com.miberen.mapapp.views.MultilineCLabel
import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Fragment for tasks done by the MapCacheDownloadTask.
 *
 */
class BulkDownloadFragment : Fragment(), LongRunningTaskConnector.ConnectionListener, TrackEventSink {

    /**
     * Created anew in every onResume and unbound in onPause; it is null before the first resume,
     * so menu actions reach it through safe calls.
     */
    private var taskRunner: LongRunningTaskConnector? = null

    /**
     * Assigned in onCreateView; posted callbacks that touch rootView or the views below before
     * that point would throw on lateinit access.
     */
    private lateinit var rootView: View
    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView
    private lateinit var tvDetails: TextView
    /**
     * Its valueView is cast to CircularProgressView wherever used, so the layout must supply that
     * type.
     */
    private lateinit var dfProgress: CCirculaProgressView
    private lateinit var dfTimeRemain: CLabel
    private lateinit var dfTilesCount: MultilineCLabel
    private lateinit var clTilesLoad: CLabel
    private lateinit var clTilesExisting: CLabel
    private lateinit var clTilesFailed: CLabel
    private lateinit var clBytesLoad: CLabel
    private lateinit var clFreeSpace: CLabel
    private lateinit var clNetSpeed: CLabel

    /**
     * The current task-state
     */
    private var state: TaskState = TaskState.STOP

    /**
     * Cleared after the first progress update, so tvDetails shows the title and zoom range once
     * and is not overwritten later, including the message written by finishTask.
     */
    private var updateDetails = true
    /**
     * Directory whose available space is shown on each progress update.
     */
    private lateinit var cacheRoot: File
    /**
     * Set only by bindTask when the connector's task is a MapCacheDownloadTask; onTaskFinished and
     * applyProgress return early while it is null.
     */
    private var task: MapCacheDownloadTask? = null

    /**
     * Formats tile counts with '.' as grouping separator whatever the locale, e.g. 1234567 becomes
     * 1.234.567; the symbols are changed and assigned back because the getter returns a copy.
     */
    private val decimalFormat = (NumberFormat.getInstance() as DecimalFormat).apply {
        decimalFormatSymbols = decimalFormatSymbols.apply {
            groupingSeparator = '.'
        }
    }

    private val unitFormatter = Measurement()

    /**
     * Receives the connector's task events; a started task is bound exactly like one found in
     * onConnected.
     */
    private val progressListener = object : LongRunningTaskCallbacks.Callbacks() {
        override fun onTaskStarted(task: LongRunningTask?) {
            bindTask(task)
        }

        // Returns early if the activity is gone, unusable or no task is bound, then posts a final
        // 100/100 update followed by finishTask; both go through rootView.post, so they run in
        // that order.
        override fun onTaskFinished(cat: String?, msg: String?, successful: Boolean) {
            val activity = activity ?: return
            if (!DeviceUtils.isActivityUsable(activity)) return
            val task_ = task ?: return

            // With successful false, applyProgress skips the percent so finishTask can set the
            // real partial value instead of 100.
            scheduleProgress(100, 100, successful)

            rootView.post { finishTask(msg, successful, task_, activity) }
            // Detaches this fragment from the task so no further tile events reach the progress
            // view.
            task_.listener = null
        }

        override fun onTaskProgress(taskId: String?, progress: Long, total: Long, msg: CharSequence?) {
            scheduleProgress(progress, total)
        }

        private fun finishTask(msg: String?, successful: Boolean, task_: MapCacheDownloadTask, activity: FragmentActivity) {
            if (!msg.isNullOrBlank()) {
                tvDetails.text = msg
            } else {
                tvDetails.setText(if (successful) StringRes.download_finished else StringRes.download_aborted)
            }
            // A recordId of -1 is treated as having no stored record, so a failed task without one
            // is left DISABLED rather than offered for restart.
            state = if (successful || task_.recordId == -1L) TaskState.DISABLED else TaskState.RESTART
            activity.invalidateOptionsMenu()

            if (successful) {
                bulkDownloadProgressView.markFinished()
                bulkDownloadProgressView.invalidate()
                // The record id is passed as an extra only when one exists.
                val itRes = Intent(context, CachedMapsListFragmentActivity::class.java)
                if (task_.recordId != -1L) {
                    itRes.putExtra("selected_blkDlId", task_.recordId)
                }
                activity.startActivity(itRes)
                activity.finish()
            } else {
                // Partial percent counts cached tiles as done, e.g. 300 downloaded plus 200 cached
                // of 1000 gives 50.0.
                val progressInPercent = (task_.downloadedCount + task_.cachedCount).toDouble() / task_.totalTiles * 100
                (dfProgress.valueView as CircularProgressView).apply {
                    setCurrentProgress(progressInPercent)
                    invalidate()
                }
            }
        }

        /**
         * Post the progress change to the ui-thread.
         */
        private fun scheduleProgress(progress: Long, total: Long, successful: Boolean = true) {
            // Callbacks may arrive off the UI thread; posting to rootView moves the view updates
            // onto it.
            rootView.post { applyProgress(progress, total, successful) }
        }

        private fun applyProgress(progress: Long, total: Long, successful: Boolean) {
            bulkDownloadProgressView.invalidate()

            if (successful) {
                // Plain ratio of the callback's values, e.g. 250 of 1000 gives 25.0.
                val progressInPercent = progress.toDouble() / total.toDouble() * 100
                (dfProgress.valueView as CircularProgressView).apply {
                    setCurrentProgress(progressInPercent)
                    invalidate()
                }
            }

            // The remaining labels read counters straight from the bound task, not from the
            // callback arguments.
            val task_ = task ?: return
            dfTimeRemain.setValue(UnitFormatter.formatDuration(task_.estimateRemainingMillis(), unitFormatter))
            (dfTilesCount.valueView as AdjustingTextView).apply {
                // Two lines of done over total, e.g. 1500 done of 12000 shows "1.500" above
                // "12.000".
                text =
                    decimalFormat.format(task_.downloadedCount + task_.cachedCount) + "\n" + decimalFormat.format(task_.totalTiles)
            }
            (clTilesLoad.valueView as AdjustingTextView).text = task_.downloadedCount.toString()
            (clTilesExisting.valueView as AdjustingTextView).text = task_.cachedCount.toString()
            (clTilesFailed.valueView as AdjustingTextView).text = task_.failedCount.toString()
            clBytesLoad.setValue(UnitFormatter.formatBytes(task_.totalBytes, unitFormatter))
            // Free space is queried from the file system on every update.
            clFreeSpace.setValue(UnitFormatter.formatBytes(FileUtils.getAvailableSpace(cacheRoot), unitFormatter))
            clNetSpeed.setValue(UnitFormatter.formatBitrate(task_.speed, unitFormatter))

            if (updateDetails) {
                tvDetails.text = taskTitle(task_) + " (" + task_.zoom + " - " + task_.maxZoom + ")"
            }
            updateDetails = false
        }
    }

    /**
     * Needed so the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are called.
     */
    init {
        setHasOptionsMenu(true)
    }

    /**
     * Calculate the task title depending on the current running task.
     *
     * @param cacheTask The task that updates the cache.
     * @return The calculated task title.
     */
    private fun taskTitle(cacheTask: MapCacheDownloadTask): String {
        // Returns an empty string while the fragment has no context.
        return context?.let {
            getString(StringRes.bulk_download_title) + " " + cacheTask.layer.getLocalizedLabel(it)
        } ?: ""
    }

    /**
     * Bind to the running task.
     */
    private fun bindTask(task: LongRunningTask?): Boolean {
        // Any other task type returns false, which makes onConnected show a toast and finish the
        // activity.
        if (task is MapCacheDownloadTask) {
            task.listener = this
            // Seeds the progress view with the zoom and tile bounds the task already holds, since
            // earlier onStatsUpdate events went to no listener.
            task.stats?.also {
                bulkDownloadProgressView.onStatsUpdate(it.zoom, it.minX, it.minY, it.maxX, it.maxY)
            }
            this.task = task
            rootView.post { refreshUi() }
            return true
        }
        return false
    }

    /**
     * Refresh all UI elements after the task was bound.
     */
    private fun refreshUi() {
        // Resets state to STOP so the menu offers stopping again, for instance after a restarted
        // task is bound.
        if (!DeviceUtils.isActivityUsable(activity)) return

        tvDetails.setText(BaseStringRes.task_running)
        activity?.title = taskTitle(task!!)
        state = TaskState.STOP
        activity?.invalidateOptionsMenu()
    }

    /**
     * A missing or non-download task ends the screen, as there is nothing to show.
     */
    override fun onConnected() {
        if (!bindTask(taskRunner?.getCurrentTask())) {
            Toast.makeText(activity, StringRes.no_task_running, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }

    /**
     * The TrackEventSink methods pass tile-area events from the task straight to the progress
     * view.
     */
    override fun onStatsUpdate(zoom: Int, minX: Long, minY: Long, maxX: Long, maxY: Long) {
        bulkDownloadProgressView.onStatsUpdate(zoom, minX, minY, maxX, maxY)
    }

    override fun onSegmentStart(tileX: Long, tileY: Long, zoom: Int) {
        bulkDownloadProgressView.onSegmentStart(tileX, tileY, zoom)
    }

    override fun onWaypointAdded(tileX: Long, tileY: Long, zoom: Int, tilePath: String?) {
        bulkDownloadProgressView.onWaypointAdded(tileX, tileY, zoom, tilePath)
    }

    override fun onSegmentEnd(tileX: Long, tileY: Long, zoom: Int) {
        bulkDownloadProgressView.onSegmentEnd(tileX, tileY, zoom)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The icon set here is replaced in onPrepareOptionsMenu according to state.
        menu.add(Menu.NONE, MENU_ID_STOP_RESTART, 0, StringRes.stop).apply {
            setIcon(DrawableResIds.ic_cancel)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        cacheRoot = AppHelper.getDataRootDir(ctx)

        rootView = inflater.inflate(LayoutIds.bulk_download_fragment, container, false)

        bulkDownloadProgressView = rootView.findViewById<BulkDownloadProgressView>(ResourceIds.bulk_download_progress)
        tvDetails = rootView.findViewById<TextView>(ResourceIds.tv_details)
        dfProgress = rootView.findViewById<CCirculaProgressView>(ResourceIds.df_progress).apply {
            // The circular view shows a percent unit, and its remaining part is drawn in the
            // progress_remain colour.
            unitView?.setText("%")
            (valueView as CircularProgressView).setColorRemain(ContextCompat.getColor(ctx, ColorRes.progress_remain))
        }

        dfTimeRemain = rootView.findViewById<CLabel>(ResourceIds.df_time_remain).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        dfTilesCount = rootView.findViewById<MultilineCLabel>(ResourceIds.df_tiles_count).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        clTilesLoad = rootView.findViewById<CLabel>(ResourceIds.cl_tiles_load).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        clTilesExisting = rootView.findViewById<CLabel>(ResourceIds.cl_tiles_existing).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        clTilesFailed = rootView.findViewById<CLabel>(ResourceIds.cl_tiles_failed).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        clBytesLoad = rootView.findViewById<CLabel>(ResourceIds.cl_bytes_load).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        clFreeSpace = rootView.findViewById<CLabel>(ResourceIds.cl_free_space).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }
        clNetSpeed = rootView.findViewById<CLabel>(ResourceIds.cl_net_speed).apply {
            (valueView as AdjustingTextView).setTypeface(Typeface.DEFAULT_BOLD)
        }

        // -- try to prevent the screen from dimming on idle
        val nfPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Defaults to true when the preference was never set.
        if (nfPrefs.getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        // handled is forced to true below for this item whatever the branch did, so the restart
        // result only decides whether the state becomes DISABLED.
        if (item.itemId == MENU_ID_STOP_RESTART) {
            when (state) {
                TaskState.STOP -> {
                    // stop the running task
                    (taskRunner?.getCurrentTask() as? MapCacheDownloadTask)?.also { task ->
                        task.cancel()
                        // After cancelling, restart is offered only when the task has a stored
                        // record.
                        state = if (task.recordId != -1L) TaskState.RESTART else TaskState.DISABLED
                        activity?.invalidateOptionsMenu()
                    }
                }
                TaskState.RESTART -> {
                    // the current task was interrupted and should be restarted if possible
                    val ctx = activity
                    val theTask = task
                    if (ctx != null && theTask != null) {
                        val recordId = theTask.recordId
                        val dlStore = BulkDownloadStore.getInstance(ctx)
                        val data = dlStore.getById(recordId)

                        if (data != null) {
                            val tcInfo = dlStore.getLayer(ctx, data)
                            if (tcInfo == null) {
                                Toast.makeText(ctx, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                            } else {
                                // Rebuilds the task from the stored bounding box, zoom range and
                                // record id.
                                val recoveredTask = MapCacheDownloadTask(ctx, tcInfo, data.bbox!!, data.fromZoom, data.toZoom, 1.0f, data.id)
                                // Only a return value of -1 counts as started; any other value
                                // disables the item.
                                handled = taskRunner?.startTaskOrError(ctx, parentFragmentManager, recoveredTask) == -1
                                if (!handled) {
                                    state = TaskState.DISABLED
                                    ctx.invalidateOptionsMenu()
                                }
                            }
                        }
                    }
                }
                // Nothing happens here; onPrepareOptionsMenu already disabled the item.
                TaskState.DISABLED -> {
                }
            }
            handled = true
        }
        return handled
    }

    /**
     * Paired with onResume, which creates a fresh connector; the task listener set by bindTask is
     * not cleared here.
     */
    override fun onPause() {
        super.onPause()
        taskRunner?.unbind()
    }

    /**
     * Adjust the first menu item depending on the current state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        // The item exists because onCreateOptionsMenu always adds it under this id.
        val mi0 = menu.findItem(MENU_ID_STOP_RESTART)
        when (state) {
            TaskState.STOP -> {
                mi0.setIcon(DrawableResIds.ic_stop).setTitle(StringRes.stop)
            }
            TaskState.RESTART -> {
                mi0.setIcon(DrawableResIds.ic_restart).setTitle(StringRes.restart)
            }
            TaskState.DISABLED -> {
                // Only the icon changes and the item is disabled; the title stays at its previous
                // value.
                mi0.setIcon(DrawableResIds.ic_stop_disabled).setEnabled(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        taskRunner = LongRunningTaskConnector(requireActivity(), progressListener, this)
    }

    companion object {
        /**
         * Menu IDs
         */
        private const val MENU_ID_STOP_RESTART = 1
    }

    /**
     * STOP: a task is running and can be cancelled; RESTART: it was interrupted and has a record;
     * DISABLED: no action remains.
     */
    private enum class TaskState {
        STOP,
        RESTART,
        DISABLED,
    }
}
