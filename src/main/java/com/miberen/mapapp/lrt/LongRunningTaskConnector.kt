package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.fragment.app.FragmentManager
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.lrt.task.LongRunningTask
import com.miberen.mapapp.StringRes

/**
 * Connect to the "long running task service" via this object.
 *
 * Binds to [LongRunningTaskService] and provides access to the
 * service.
 *
 */
class LongRunningTaskConnector(
    private val activity: Activity,
    private val listener: LongRunningTaskCallbacks? = null,
    private val connectionListener: ConnectionListener? = null
) {

    interface ConnectionListener {

        fun onConnected()
    }

    private var service: ILongRunningTaskService? = null
    private var bound = false

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The service can be used only after this callback. Calls made before it see a null
            // service and fall back to their defaults.
            service = ILongRunningTaskService.Stub.asInterface(binder)
            if (listener != null) {
                try {
                    service?.registerCallback(listener)
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }
            }
            connectionListener?.onConnected()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            if (listener != null) {
                try {
                    service?.unregisterCallback(listener)
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }
            }
            service = null
        }
    }

    init {
        // Binds as soon as the object is built. The connection is asynchronous, so the service is
        // not available right after construction.
        bound = activity.bindService(
            Intent(activity, LongRunningTaskService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun startTask(task: LongRunningTask): Int {
        var result = -1
        try {
            // A null service, before connecting or after a disconnect, gives -1 just as a remote
            // failure does.
            result = service?.startTask(task) ?: -1
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
        return result
    }

    private fun startTaskWithDialog(
        activity: Activity,
        fm: FragmentManager,
        task: LongRunningTask,
        indeterminate: Boolean
    ): Int {
        var result = -1
        try {
            result = service?.startTask(task) ?: -1
            // The progress dialog is added only for result code 1; any other service result
            // returns without a dialog.
            if (result == 1) {
                addProgressFragment(activity, fm, task, indeterminate)
            }
        } catch (e: RemoteException) {
            Logger.logException(e)
        }
        return result
    }

    private fun showErrorDialog(context: Context, fm: FragmentManager) {
        val dialog = AlertDialogFragment()

        val b = Bundle()
        b.putString("msg", context.getString(StringRes.task_start_error))
        b.putBoolean("bt.pos.visible", false)
        b.putString("bt.neg.txt", context.getString(android.R.string.ok))
        dialog.arguments = b
        DialogHelper.showOrAddDialog(fm, dialog, true)
    }

    /**
     * @return The task reported by the service, `null` if not connected or on error.
     */
    fun getCurrentTask(): LongRunningTask? {
        return try {
            service?.currentTask
        } catch (e: RemoteException) {
            Logger.logException(e)
            null
        }
    }

    fun isIdle(): Boolean {
        return try {
            // Not connected or a remote failure both count as not idle. The public start
            // methods use this as their gate.
            service?.isIdle ?: false
        } catch (e: RemoteException) {
            Logger.logException(e)
            false
        }
    }


    /**
     * Unbind this [LongRunningTaskConnector] from the service.
     */
    fun unbind() {
        if (bound) {
            try {
                if (listener != null) {
                    // The callbacks are unregistered before unbinding, so the service stops
                    // delivering to the listener. If either step throws, bound stays true and a
                    // later unbind() tries again.
                    service?.unregisterCallback(listener)
                }
                activity.unbindService(connection)
                bound = false
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    /**
     * Try to start a task.
     *
     * @param task 	The task to run.
     * @return  `true` if the task was handed to the service, `false` if [isIdle] returned `false`.
     */
    fun tryStartTask(task: LongRunningTask): Boolean {
        // A task is started only when isIdle() reports true. The result of startTask is
        // ignored, so true means handed over, not accepted.
        if (isIdle()) {
            startTask(task)
            return true
        }
        return false
    }

    /**
     * Try to start a task. If [isIdle] returns `false` an error-dialog gets shown instead.
     *
     * @param task 	The task to run.
     * @return  The result code of the service, or '-1' if the task was not started.
     */
    fun startTaskOrError(ctx: Context, fm: FragmentManager, task: LongRunningTask): Int {
        // When isIdle() is false, no call is made to the service; the error dialog is shown and
        // -1 returned.
        return if (isIdle()) {
            startTask(task)
        } else {
            showErrorDialog(ctx, fm)
            -1
        }
    }

    /**
     * Run the given task and show a progress dialog by the given FragmentManager in order to allow the user
     * to follow the progress of the task.
     *
     * @param fm            The FragmentManager to show the dialog.
     * @param task          The task to run.
     * @return The result code of the service, or '-1' if the task was not started.
     */
    fun runTaskWithDialog(activity: Activity, fm: FragmentManager, task: LongRunningTask, indeterminate: Boolean): Int {
        return if (isIdle()) {
            startTaskWithDialog(activity, fm, task, indeterminate)
        } else {
            showErrorDialog(activity, fm)
            -1
        }
    }

    companion object {

        // Replaces an already shown progress dialog by a new one for the given task.
        private fun addProgressFragment(
            activity: Activity,
            fm: FragmentManager,
            task: LongRunningTask,
            indeterminate: Boolean
        ) {
            // Removing the old fragment and adding the new one under the same tag happen in one
            // transaction, so at most one progress dialog is shown.
            val ft = fm.beginTransaction()
            (fm.findFragmentByTag("pgr_frg"))?.let {
                ft.remove(it)
            }

            val pgrDialog = LongRunningTaskProgressDialogFragment()
            val args = Bundle()
            args.putString("task.id", task.taskId)
            args.putString("task.title", task.describe(activity))
            args.putString("task.msg", task.label)
            args.putBoolean("task.intermediate", indeterminate)
            pgrDialog.arguments = args
            // State loss is allowed because the service result may arrive after the activity saved
            // its state; the dialog may then not be restored.
            ft.add(pgrDialog, "pgr_frg").commitAllowingStateLoss()
        }

    }
}
