/*
 * Shows an OK dialog with an optional title and message plus a checkbox, and keeps the checkbox
 * state in the private "dlg_cb" preferences file under the key the caller passes as "pref_key".
 * onCreateDialog writes the initial state right away, and a listener rewrites it on each toggle;
 * both go through saveCheckState, which stores the negated checkbox value. getCheckState reads the
 * same file without showing the dialog and returns true for a key that was never written.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes

/**
 * Shows a message in a dialog with a checkbox to not display the message again.
 *
 * Requires the following arguments:
 * - mandatory: pref_key: String -> The preference key storing the checkbox state
 * - optional: msg: String -> The message to show
 * - optional: title: String -> The dialog title
 * - optional: cb.text: -> The text for the checkbox
 */
class PrefCheckBoxDialogFragment : DialogFragment() {
    /**
     * Stores the opposite of the checkbox state: a checked box writes false and an unchecked one
     * writes true. apply() commits the edit asynchronously.
     */
    private fun saveCheckState(prefKey: String?, checkState: Boolean) {
        val context = requireContext()
        val sp = openPreferences(context)
        sp.edit().apply {
            putBoolean(prefKey, !checkState)
            apply()
        }
    }

    /**
     * Saves on every toggle rather than on OK, so the last choice is kept however the dialog is
     * closed.
     */
    private fun onCheckChanged(prefKey: String?, buttonView: CompoundButton, isChecked: Boolean) {
        saveCheckState(prefKey, isChecked)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        // pref_key is the only required argument; with no arguments or without that key, creation
        // fails with IllegalArgumentException.
        if (args == null || !args.containsKey("pref_key")) {
            throw IllegalArgumentException("the BKEY_PREF_KEY_TEXT must be set!")
        }

        if (args.containsKey("title")) {
            builder.setTitle(args.getString("title"))
        }

        if (args.containsKey("msg")) {
            builder.setMessage(args.getString("msg"))
        }

        // OK has no listener and only closes the dialog, because the checkbox state is already
        // saved.
        builder.setPositiveButton(android.R.string.ok, null)

        val prefsKey = args.getString("pref_key")

        val inflater = layoutInflater
        val rootView = inflater.inflate(LayoutIds.check_box_dialog, null)

        val cb = rootView.findViewById<CheckBox>(ResourceIds.cb)
        if (args.containsKey("cb.text")) {
            cb.text = args.getString("cb.text")
        } else {
            cb.setText(StringRes.do_not_show_again)
        }

        // The initial state comes from "res.cb.state" and is checked when that key is absent.
        cb.isChecked = if (args.containsKey("res.cb.state")) args.getBoolean("res.cb.state") else true
        // Saved before the listener is attached, so the key holds a value even if the user never
        // toggles. With the default checked state, the key becomes false as soon as the dialog is
        // created.
        saveCheckState(prefsKey, cb.isChecked)
        cb.setOnCheckedChangeListener { buttonView, isChecked -> onCheckChanged(prefsKey, buttonView, isChecked) }

        builder.setView(rootView)

        return builder.create()
    }

    companion object {
        private fun openPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("dlg_cb", Context.MODE_PRIVATE)
        }

        /**
         * Reads from the same "dlg_cb" file that saveCheckState writes; a key never written yields
         * true.
         */
        fun getCheckState(activity: FragmentActivity, prefKey: String): Boolean {
            val sp = openPreferences(activity)
            return sp.getBoolean(prefKey, true)
        }
    }
}
