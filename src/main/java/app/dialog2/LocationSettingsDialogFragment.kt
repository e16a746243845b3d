/*
 * Shows an alert dialog saying that a location setting is off, with a button that opens the system
 * location settings screen and a cancel button. Title and message come from the "title" and "msg"
 * arguments when an arguments bundle exists; otherwise built-in string resources are used.
 */
package app.dialog2

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import app.geo.Logger

import res.StringRes

/**
 * Dialog that explains a location setting is turned off and can take the user to the system settings.
 */
class LocationSettingsDialogFragment : DialogFragment() {

    private fun onSettingsClick(b: AlertDialog.Builder, di: DialogInterface, which: Int) {
        // Any exception from starting the settings screen, such as when no activity handles the
        // intent, is shown as a short toast using the builder's context and is logged; when no
        // activity is attached, nothing happens.
        try {
            // android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
            val act: Context? = activity
            act?.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
        } catch (e: Exception) {
            Toast.makeText(b.context, e.localizedMessage, Toast.LENGTH_SHORT).show()
            Logger.logException(e)
        }
    }

    private fun onCancelClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val b = AlertDialog.Builder(activity)

        // When a bundle is present, title and message are each set only if their key exists; the
        // resource defaults apply only when there is no bundle at all.
        arguments?.apply {
            if (containsKey("title")) {
                b.setTitle(getString("title"))
            }

            if (containsKey("msg")) {
                b.setMessage(getString("msg"))
            }
        } ?: run {
            b.setTitle(StringRes.dlg_locsrvcs_dis_title)
            b.setMessage(StringRes.dlg_locsrvcs_dis_msg)
        }

        b.setPositiveButton(StringRes.settings) { di, which ->
            onSettingsClick(b, di, which)
        }
        b.setNegativeButton(android.R.string.cancel) { di, which ->
            onCancelClick(di, which)
        }
        return b.create()
    }

    companion object {
    }
}
