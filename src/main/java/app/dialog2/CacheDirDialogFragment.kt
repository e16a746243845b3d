/*
 * Builds an alert dialog that shows the data root path and the secondary external storage
 * directory, and lets the user save that directory as the cache root in the default shared
 * preferences. The request code comes from the "action" argument, or else the target request code,
 * and is sent back to the hosting activity through AlertDialogFragment.Callback. Optional
 * arguments override the data root path and the negative and positive button texts. A custom
 * positive text replaces the select behaviour with a plain result callback. onCreateDialog must
 * run before any button handler, because it sets the action they report.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.StringRes
import shared.SharedStringRes

class CacheDirDialogFragment : DialogFragment() {

    /**
     * Request code passed to every callback; it is set in onCreateDialog and stays 0 until then.
     */
    private var action: Int = 0

    private fun onConfirmClick(di: DialogInterface, which: Int) {
        selectCacheRoot()
    }

    private fun onCancelClick(di: DialogInterface, which: Int) {
        val act = activity
        // Callbacks only reach the activity when it implements AlertDialogFragment.Callback;
        // otherwise cancelling just closes the dialog.
        if (act is AlertDialogFragment.Callback) {
            act.onDialogNegative(action, null)
        }
    }

    private fun onOpenHelpClick(di: DialogInterface, which: Int) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("http://www.mapvendor.example/apps/kitkat_sdcard.html")
        startActivity(i)
    }

    private fun onOtherClick(di: DialogInterface, which: Int) {
        val act = activity
        if (act is AlertDialogFragment.Callback) {
            act.onDialogResult(action, null)
        }
    }

    /**
     * Saves the secondary external directory under "sdcard.cache.root" and shows its path. When no
     * such directory exists, only the no-sdcard toast appears and the preference is left
     * unchanged, but onDialogResult is still sent.
     */
    private fun selectCacheRoot() {

        // A detached fragment returns here silently, with no toast and no callback.
        val context = this.context ?: return
        val root = AppHelper.getSecondaryExternalDir(context)

        val toast: Toast?
        if (root != null) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().apply {
                putString("sdcard.cache.root", root.absolutePath)
                // apply() writes the preference in the background, so the value may not be on disk
                // yet when the callback below runs.
                apply()
            }
            toast = Toast.makeText(activity, root.absolutePath, Toast.LENGTH_SHORT)
        } else {
            toast = Toast.makeText(activity, SharedStringRes.noSdcard, Toast.LENGTH_SHORT)
        }
        toast!!.show()

        val act = activity
        if (act is AlertDialogFragment.Callback) {
            act.onDialogResult(action, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        val context = requireContext()

        // For example, arguments holding action 7 give 7; without that key, the fragment's
        // targetRequestCode is used.
        action = if (args != null && args.containsKey("action")) args.getInt("action") else targetRequestCode

        val dataRoot = if (args != null && args.containsKey("path")) args.getString("path")!! else AppHelper.getDataRootDir(context).absolutePath

        builder.setTitle(getString(StringRes.cacheDirTitle))
        val secondaryExternal = AppHelper.getSecondaryExternalDir(context)
        // When no secondary external directory exists, the not-available text is wrapped in angle
        // brackets as a placeholder.
        val cacheRootTxt = secondaryExternal?.absolutePath ?: "< ${getString(StringRes.notAvailable)} >"
        builder.setMessage(getString(StringRes.cacheDirMessage, dataRoot, cacheRootTxt))
        builder.setPositiveButton(StringRes.btnSelect) { di, which -> onConfirmClick(di, which) }
        val btnNegTxt = if (args != null && args.containsKey("bt.neg.txt")) args.getString("bt.neg.txt") else getString(android.R.string.cancel)
        builder.setNegativeButton(btnNegTxt) { di, which -> onCancelClick(di, which) }
        builder.setNeutralButton(StringRes.btnHelp) { di, which -> onOpenHelpClick(di, which) }

        // a custom positive button text replaces the select action
        if (args != null && args.containsKey("bt.pos.txt")) {
            // This second setPositiveButton call replaces both the text and the listener set
            // above, so confirming no longer saves anything.
            builder.setPositiveButton(args.getString("bt.pos.txt")) { di, which -> onOtherClick(di, which) }
        }

        return builder.create()
    }

    companion object
}
