/*
 * Shows an alert dialog with an optional title and message, a checkbox from an inflated layout,
 * and OK/Cancel buttons, all set up from the fragment arguments. Only the positive button reports
 * back. It sends the request code, the checkbox state and an optional pass-through bundle to the
 * hosting activity if it implements ResultListener. Otherwise it goes to the target fragment,
 * either as a listener or through onActivityResult. A checked box is written back into the
 * arguments on pause, so a recreated dialog starts checked.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

/**
 * A simple confirm-alert with a title, more or less short text, an "Ok"-button
 * and a "Cancel"-button and a checkbox.
 */
class ConfirmDialogFragment : DialogFragment() {
    interface ResultListener {
        fun onCheckResult(requestCode: Int, checked: Boolean, pageBundle: Bundle?)
    }

    private lateinit var checkBox: CheckBox
    private var pageBundle: Bundle? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        val args = arguments!!

        // An explicit "action" argument wins over the target request code, and the chosen value is
        // what the listener callbacks receive.
        val action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

        // The bundle is never read here; it is only handed back unchanged with the result.
        pageBundle = args.getBundle("com.miberen.mapapp.ptbundle")

        val root = layoutInflater.inflate(LayoutIds.dialogCheckbox, null)
        checkBox = root.findViewById(ResourceIds.checkBox)
        if (args.containsKey("cb.text")) {
            checkBox.text = args.getString("cb.text")
        }
        if (args.containsKey("res.cb.state")) {
            checkBox.isChecked = args.getBoolean("res.cb.state")
        }
        b.setView(root)

        val title: String?
        val msg: String?

        val btPosTxt = args.getString("bt.pos.txt", getString(android.R.string.ok))

        title = args.getString("title")
        title?.let { b.setTitle(it) }

        msg = args.getString("msg")
        msg?.let { b.setMessage(it) }

        b.setPositiveButton(btPosTxt) { di, i -> notifyCheckResult(action, di, i) }
        // A null listener means Cancel closes the dialog without notifying anyone.
        b.setNegativeButton(android.R.string.cancel, null)

        return b.create()
    }

    override fun onPause() {
        val checked = checkBox.isChecked
        // Only a true state is stored, and onCreateDialog reads this same key as the initial check
        // state when the dialog is rebuilt.
        if (checked) arguments?.putBoolean("res.cb.state", checked)
        super.onPause()
    }

    private fun notifyCheckResult(action: Int, di: DialogInterface, which: Int) {
        val act = activity
        // An activity listener takes priority over the target fragment.
        if (act is ResultListener) {
            act.onCheckResult(action, checkBox.isChecked, pageBundle)
        } else {
            val frag = targetFragment
            if (frag is ResultListener) {
                frag.onCheckResult(action, checkBox.isChecked, pageBundle)
            } else if (frag != null) {
                val returnIntent = Intent()
                returnIntent.putExtra("res.cb.state", checkBox.isChecked)
                pageBundle?.let { pb -> returnIntent.putExtra("com.miberen.mapapp.ptbundle", pb) }
                // This fallback reports targetRequestCode rather than the action value, and reuses
                // the argument keys for the check state and the bundle.
                frag.onActivityResult(targetRequestCode, Activity.RESULT_OK, returnIntent)
            }
        }
    }


    companion object {
    }
}
