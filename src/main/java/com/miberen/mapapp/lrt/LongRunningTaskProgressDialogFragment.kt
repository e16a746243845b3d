/*
 * Shows a progress dialog for one running task and keeps it in step with the task service.
 * onCreate reads the task id, title, message, indeterminate flag and optional action button text
 * from the arguments, and onCreateDialog builds a ProgressDialog from them. onResume binds to
 * LongRunningTaskService and onPause unbinds. While bound, a callback registered with the service
 * moves the bar and closes the dialog when this task finishes. On connect, the dialog also closes
 * at once if the task is no longer running.
 */
package com.miberen.mapapp.lrt

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import app.lrt.task.LongRunningTask
import com.miberen.mapapp.StringRes

/**
 * Progress dialog for a long running task.
 * Typically started via [LongRunningTaskConnector].
 *
 */
class LongRunningTaskProgressDialogFragment : DialogFragment() {

    /**
     * Compared against the id passed to onTaskFinished; stays null when the arguments hold no
     * "task.id".
     */
    private var taskId: String? = null
    private var title: String? = null
    private var message: String? = null
    private var actionButtonText: String? = null
    private var indeterminate = false

    private lateinit var prgDialog: ProgressDialog

    private var service: ILongRunningTaskService? = null
    private var bound = false

    private val taskListener = object : LongRunningTaskCallbacks.Callbacks() {

        override fun onTaskStarted(task: LongRunningTask) {
            //can just be ignored...
        }

        override fun onTaskFinished(taskId: String, msg: String, completed: Boolean) {
            // Only the end of this dialog's own task closes it, and only while the fragment is
            // attached.
            if (isAdded && taskId == this@LongRunningTaskProgressDialogFragment.taskId) {
                dialog?.dismiss()
            }
        }

        override fun onTaskProgress(taskId: String, now: Long, max: Long, prgMsg: CharSequence) {
            // Progress is dropped in indeterminate mode. Values are narrowed to Int, and max is
            // set only when it changes: for example, max 200 and now 50 show 50 of 200.
            if (isAdded && !indeterminate) {
                if (prgDialog.max.toLong() != max) prgDialog.max = max.toInt()
                prgDialog.progress = now.toInt()
            }
        }

    }

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            service = ILongRunningTaskService.Stub.asInterface(binder)
            try {
                service!!.registerCallback(taskListener)
                // A task that ended before the binding, for example while paused, sends no finish
                // callback, so the dialog is closed here instead.
                if (!service!!.isTaskRunning(taskId)) {
                    dialog?.dismiss()
                }
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            bound = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            try {
                service!!.unregisterCallback(taskListener)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are required; without them this throws.
        val args = arguments!!
        taskId = args.getString("task.id")
        if (args.containsKey("task.title")) title = args.getString("task.title")
        if (args.containsKey("task.msg")) message = args.getString("task.msg")
        if (args.containsKey("task.intermediate")) indeterminate = args.getBoolean("task.intermediate")
        if (args.containsKey("action_bt_txt")) actionButtonText = args.getString("action_bt_txt", null)

        // Fields survive configuration changes because the instance is retained; onDestroyView
        // pairs with this.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        prgDialog = ProgressDialog(activity)
        prgDialog.isIndeterminate = indeterminate
        if (!indeterminate) prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

        if (title != null) {
            prgDialog.setTitle(title)
        }

        if (message != null) {
            prgDialog.setMessage(message)
        }

        // The dialog closes whether or not the service reports a successful cancel; a true result
        // only closes it one step earlier.
        prgDialog.setButton(getString(android.R.string.cancel)) { _: DialogInterface, _: Int ->
            try {
                if (service?.cancel(taskId) == true) dialog?.dismiss()
            } catch (e: RemoteException) {
                Logger.logException(e)
            }

            dialog?.dismiss()
        }

        prgDialog.setButton2(
            actionButtonText ?: getString(StringRes.task_action_button)
        ) { _, _ ->
            val activity = activity
            // The hosting activity handles the action button when it implements the handler
            // interface; otherwise the button just closes the dialog.
            if (activity is LongRunningTaskProgressDialogButtonHandler) {
                activity.onActionRequested()
            } else {
                dialog?.dismiss()
            }
        }

        return prgDialog
    }

    override fun onDestroyView() {
        // Clearing the dismiss listener stops the retained dialog's teardown from dismissing the
        // fragment itself.
        if (dialog != null && retainInstance) dialog?.setOnDismissListener(null)
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        if (bound && connection != null) {
            // The flag is cleared before the calls that may throw, so onResume rebinds even if
            // unregistering or unbinding fails.
            bound = false
            try {
                service?.unregisterCallback(taskListener)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }
            try {
                activity!!.unbindService(connection)
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!bound) {
            val context = activity!!
            context.bindService(
                Intent(context, LongRunningTaskService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    interface LongRunningTaskProgressDialogButtonHandler {

        fun onActionRequested()
    }

    companion object

}
