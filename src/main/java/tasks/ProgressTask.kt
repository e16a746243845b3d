/*
 * Runs background work behind a progress dialog. onPreExecute shows the dialog on the UI thread
 * before doInBackground starts, and onPostExecute dismisses it once the result is back. The
 * activity is reached only through a WeakReference, so a task that outlives its screen does not
 * keep that screen alive. Subclasses get the activity and the dialog through activity() and
 * progressDialog(), and either one may be null.
 */
package tasks

import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper
import com.miberen.mapapp.ui.ProgressDialogFragment
import s.CommonStrings
import java.lang.ref.WeakReference

/** An [AsyncTask] run for an activity that shows a progress dialog on it from start until its result arrives. */
@Suppress("DEPRECATION")
abstract class ProgressTask<Params, Progress, Result>(
    activity: FragmentActivity,
    private val cancelable: Boolean,
    private val indeterminate: Boolean
) : AsyncTask<Params, Progress, Result>() {

    private val activityRef = WeakReference(activity)
    private var dialog: ProgressDialogFragment? = null

    override fun onPreExecute() {
        // If the activity is gone or finishing, no dialog is made and dialog stays null, so
        // onPostExecute then has nothing to dismiss.
        val act = activityRef.get() ?: return
        if (act.isFinishing) return
        dialog = ProgressDialogFragment().apply {
            isCancelable = cancelable
            arguments = Bundle().apply {
                putString("msg", act.getString(CommonStrings.please_wait))
                putBoolean("prg_ind", indeterminate)
            }
        }.also { DialogHelper.showOrAddDialog(act.supportFragmentManager, it, true, "pgr_task") }
    }

    override fun onPostExecute(result: Result?) {
        // dismissAllowingStateLoss does not throw if the activity saved its state while the work
        // ran.
        dialog?.dismissAllowingStateLoss()
        dialog = null
    }

    // members the upload task calls (helper "tracks")

    /** The activity the task runs for, while it is alive. */
    fun activity(): FragmentActivity? = activityRef.get()

    /** The progress dialog while it is shown. */
    fun progressDialog(): ProgressDialogFragment? = dialog
}
