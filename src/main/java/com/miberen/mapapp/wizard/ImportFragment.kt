/*
 * Runs one file import per fragment instance and relays its course to the host activity. onCreate
 * starts a coroutine on the main thread that announces the start, moves the import itself onto the
 * IO dispatcher, and reports the result back on the main thread. Progress from the parser thread
 * reaches the host through a main-looper Handler. The listener is the only shared state and
 * follows attach and detach, so callbacks made while no host is attached are dropped. onDestroy
 * cancels a job that is still running and reports the cancellation.
 */
package com.miberen.mapapp.wizard

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.geo.Logger
import app.geo.getMessageOr
import app.kml.ImportSettings
import base.BaseStrings
import com.miberen.mapapp.Flag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Headless fragment that imports a geo data file as tracks (1), waypoints (2) or a route (4) and reports to its
 * [ImportListener] host.
 */
class ImportFragment : Fragment() {

    /**
     * All four callbacks arrive on the main thread, and each carries the taskId the caller passed
     * in.
     */
    interface ImportListener {
        fun onImportStarted(taskId: Int)
        fun onImportProgress(taskId: Int, pgrInfo: ProgressInfo)
        fun onImportFinished(taskId: Int, type: Int, result: ImportResult)
        fun onImportCancelled(taskId: Int)
    }

    /** Progress of an import: a text, or the number of items read so far. */
    class ProgressInfo {
        var name: String? = null
        var count = 0
    }

    /** Outcome of an import: success with the first new row id, or the error message. */
    open class ImportResult() {
        var message: String? = null
        var isSuccess = false
        var firstId = -1L

        constructor(message: String?) : this() {
            this.message = message
        }

        constructor(isSuccess: Boolean, firstId: Long) : this() {
            this.isSuccess = isSuccess
            this.firstId = firstId
        }
    }

    private var listener: ImportListener? = null
    private var job: Job? = null
    private var taskId = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement ImportListener leaves this null, and the import still
        // runs without reporting.
        listener = context as? ImportListener
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The import keeps running across configuration changes.
        @Suppress("DEPRECATION")
        retainInstance = true
        // With the instance retained, onCreate runs once per fragment, so a configuration change
        // does not start a second import.
        startImport()
    }

    override fun onDestroy() {
        job?.let {
            // A job that already finished is not active, so the host gets onImportCancelled only
            // for an import cut short.
            if (it.isActive) {
                it.cancel()
                listener?.onImportCancelled(taskId)
            }
        }
        super.onDestroy()
    }

    private fun startImport() {
        val args = requireArguments()
        taskId = args.getInt("import.task.type")
        val importType = args.getInt("import.task.import_type")
        val importName = args.getString("import.task.import_name")?.takeIf { it.isNotEmpty() }
        @Suppress("DEPRECATION")
        val uri: Uri? = args.getParcelable("import.uri")
        val generalize = Flag().apply { setValue(args.getBoolean("import.task.route.generalize", false)) }
        val ctx = requireContext().applicationContext
        val mainHandler = Handler(Looper.getMainLooper())
        val progressInfo = ProgressInfo()

        job = CoroutineScope(Dispatchers.Main).launch {
            listener?.onImportStarted(taskId)
            val result = withContext(Dispatchers.IO) {
                val settings = object : ImportSettings {
                    override fun onItemParsed(item: ImportSettings.ItemType) {
                        // The count grows on the IO thread, and each post carries a fresh
                        // ProgressInfo with the value of that moment. So three items parsed before
                        // the main thread catches up still arrive as 1, 2 and 3.
                        val count = ++progressInfo.count
                        mainHandler.post {
                            listener?.onImportProgress(taskId, ProgressInfo().also { it.count = count })
                        }
                    }
                }
                try {
                    // A null uri or an unknown type yields no ids, which becomes the not_supported
                    // failure below. Only the route import receives the generalize flag.
                    val ids = if (uri == null) null else when (importType) {
                        1 -> TrackDatabase.getInstance(ctx).importTrack(ctx, null, uri, importName, settings, null)
                        2 -> WaypointStore.getInstance(ctx).importFile(ctx, null, uri, importName, settings, null)
                        4 -> RouteDatabase.getInstance(ctx).importFile(ctx, null, uri, importName, settings, generalize)
                        else -> null
                    }
                    // An empty id list is a failure as well; on success the first id tells the
                    // host where the new data starts.
                    if (ids != null && ids.isNotEmpty()) ImportResult(true, ids[0])
                    else ImportResult(ctx.getString(BaseStrings.not_supported))
                } catch (e: Exception) {
                    // Exceptions become a failed result instead of ending the coroutine, so
                    // onImportFinished is still called.
                    Logger.logException(e)
                    ImportResult(e.getMessageOr(ctx.getString(BaseStrings.not_supported)))
                }
            }
            listener?.onImportFinished(taskId, importType, result)
        }
    }
}
