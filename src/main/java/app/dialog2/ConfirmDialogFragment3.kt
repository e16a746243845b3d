/*
 * Shows a confirm alert whose title, message, button texts and button visibility all come from
 * optional arguments, with OK and Cancel as default labels. Both buttons report to an
 * AlertDialogFragment.Callback, looked up first on the target fragment and then on the activity,
 * passing the request code and an optional Intent taken from the arguments. onCreateDialog must
 * run before either click handler, because it fills requestCode and returnData, which the handlers
 * read. A positive click with no callback falls back to the target fragment's onActivityResult
 * with RESULT_OK. A negative click with no callback does nothing.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A simple confirm-alert with a title, more or less short text and an "Ok"-button
 * and a "Cancel"-button.
 */
class ConfirmDialogFragment3 : DialogFragment() {

    private var requestCode = 0
    private var returnData: Intent? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        var title: String?
        var msg: String?

        var btPosTxt: String
        var btPosVisible = true
        var btNegTxt: String
        var btNegVisible = true

        val args = arguments
        // Without an "action" argument, the target request code set on this fragment is used
        // instead.
        requestCode = if (args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode

        if (args != null && args.containsKey("returnData")) {
            // Passed back untouched to whichever callback handles a click.
            returnData = args.getParcelable("returnData")
        }

        // A button is hidden by not registering it at all, so false here leaves the dialog without
        // a positive button.
        btPosVisible = if (args != null && args.containsKey("bt.pos.visible")) {
            args.getBoolean("bt.pos.visible")
        } else true
        btPosTxt = args?.getString("bt.pos.txt") ?: getString(android.R.string.ok)

        title = args?.getString("title")
        title?.let { b.setTitle(it) }

        msg = args?.getString("msg")
        msg?.let { b.setMessage(it) }

        if (btPosVisible) {
            b.setPositiveButton(btPosTxt) { dialogInterface, which ->
                onPositiveClicked(
                    dialogInterface,
                    which
                )
            }
        }

        if (args != null && args.containsKey("bt.neg.visible")) {
            btNegVisible = args.getBoolean("bt.neg.visible")
        }
        btNegTxt = args?.getString("bt.neg.txt") ?: getString(android.R.string.cancel)
        if (btNegVisible) {
            b.setNegativeButton(btNegTxt) { dialogInterface, which ->
                onNegativeClicked(
                    dialogInterface,
                    which
                )
            }
        }

        return b.create()
    }

    private fun onPositiveClicked(di: DialogInterface, which: Int) {
        notifyResult()
    }

    private fun onNegativeClicked(di: DialogInterface, which: Int) {
        /* target-Fragment, activity or nothing */
        when {
            // Same lookup order as notifyResult, but with no onActivityResult fallback.
            targetFragment is AlertDialogFragment.Callback -> {
                (targetFragment as AlertDialogFragment.Callback).onDialogNegative(requestCode, returnData)
            }
            activity is AlertDialogFragment.Callback -> {
                (activity as AlertDialogFragment.Callback).onDialogNegative(requestCode, returnData)
            }
            else -> {
                return
            }
        }
    }

    private fun notifyResult() {
        when {
            targetFragment is AlertDialogFragment.Callback -> {
                (targetFragment as AlertDialogFragment.Callback).onDialogResult(requestCode, returnData)
            }
            activity is AlertDialogFragment.Callback -> {
                (activity as AlertDialogFragment.Callback).onDialogResult(requestCode, returnData)
            }
            // Only reached when neither the target fragment nor the activity is a Callback but a
            // target exists; returnData may be null here.
            targetFragment != null -> {
                targetFragment?.onActivityResult(requestCode, Activity.RESULT_OK, returnData)
            }
        }
    }

    companion object {
    }
}
