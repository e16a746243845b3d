package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.StringRes

/**
 * Shows a dialog asking the user if she wants to install Google Earth.
 *
 */
class GoogleEarthInstallDialog : DialogFragment() {

    private fun isPlayStoreInstalled(ctx: Context?): Boolean {
        // The store is detected by its package name. The context is force-unwrapped, so the dialog
        // must be attached to an activity when this runs.
        return AppHelper.isPackageInstalled(ctx!!, "com.android.vending")
    }

    private fun openEarthMarket(di: DialogInterface, i: Int) {
        // Any failure to start the activity, such as no app handling market URIs, is logged and
        // swallowed, so the button click cannot crash the dialog.
        try {
            val uri = Uri.parse("market://details?id=com.google.earth")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

    private fun onCancelClick(di: DialogInterface, i: Int) {
        di.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        b.setMessage(StringRes.msg_install_google_earth)

        // Without the store there is nothing to open, so the dialog then shows only the message
        // and the cancel button.
        if (isPlayStoreInstalled(activity)) {
            b.setPositiveButton(res.StringRes.install) { di, i ->
                openEarthMarket(di, i)
            }
        }

        b.setNegativeButton(android.R.string.cancel) { di, i ->
            onCancelClick(di, i)
        }

        return b.create()
    }
}
