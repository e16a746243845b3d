/*
 * Dialog fragment that asks whether to run a system check. The positive button starts
 * SystemCheckActivity and then dismisses the dialog. The neutral button reports a fixed result
 * code to the host activity and dismisses. The host gets a result only on the neutral path, and
 * only if it implements AlertDialogFragment.Callback.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.geo.Logger
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.SystemCheckActivity

/**
 * Asks the user if she wants to perform a system check with the SystemCheckActivity.
 *
 */
class SystemCheckDialogFragment : DialogFragment() {

    companion object {}

    /**
     * The builder supplies the context for the intent. dismiss runs only after startActivity
     * returns, so on an exception the dialog stays open and the error is only logged.
     */
    private fun openSystemCheck(b: AlertDialog.Builder, di: DialogInterface, which: Int) {
        try {
            val intent = Intent(b.context, SystemCheckActivity::class.java)
            startActivity(intent)
            dismiss()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun notifyCheckAndDismiss(act: FragmentActivity, di: DialogInterface, which: Int) {
        if (act is AlertDialogFragment.Callback) {
            // Passes a fixed request code with no data, so the host must recognize the dialog by
            // that code.
            act.onDialogResult(5675345, null)
        }
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()
        val b = AlertDialog.Builder(act)

        b.setMessage(StringRes.msg_system_check)

        b.setPositiveButton(res.StringRes.check_now) { di, which ->
            openSystemCheck(b, di, which)
        }

        b.setNeutralButton(res.StringRes.not_now) { di, which ->
            notifyCheckAndDismiss(act, di, which)
        }

        return b.create()
    }
}
