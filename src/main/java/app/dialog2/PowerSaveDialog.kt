/*
 * Warns the user that battery saver is on and, when the device can show the power-usage screen,
 * offers a button to open it. isPowerSaveMode reads the current mode from PowerManager and needs
 * no dialog instance. Confirming reports a fixed result code to a host that implements
 * AlertDialogFragment.Callback.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager

import androidx.fragment.app.DialogFragment

import com.miberen.mapapp.StringRes

import common.CommonStrings

import res.Strings

import app.geo.Logger

class PowerSaveDialog : DialogFragment() {

    companion object {
        fun isPowerSaveMode(ctx: Context): Boolean {
            return (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
        }
    }

    private fun hasPowerUsageActivity(): Boolean {
        // Resolving the intent first leaves out the neutral button on devices with no activity for
        // ACTION_POWER_USAGE_SUMMARY; a null context also yields false.
        return context?.packageManager?.resolveActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY), 0) != null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()

        val builder = AlertDialog.Builder(activity)
        builder.setMessage(StringRes.powerSaveModeMessage)

        if (hasPowerUsageActivity()) {
            builder.setNeutralButton(CommonStrings.powerUsageSettings) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
                    dismiss()
                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }

        builder.setPositiveButton(Strings.confirm) { _, _ ->
            // report the confirmation to the hosting activity
            if (activity is AlertDialogFragment.Callback) {
                activity.onDialogResult(23169, null)
            }
            dismiss()
        }

        return builder.create()
    }
}
