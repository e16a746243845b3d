/*
 * Shows an alert asking the user to let the app keep running in the background. The neutral
 * button's label depends on whether battery optimization applies on this device, but either label
 * requests the battery-optimization exemption. The positive button sends result code 23170 with
 * null data to the activity, if that activity implements AlertDialogFragment.Callback. Both
 * buttons close the dialog.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.geo.BatteryOptimizationHelper
import base.BaseStrings
import com.miberen.mapapp.R
import common.StringRes

class ConfirmDialogFragment2: DialogFragment() {

    companion object {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val act = requireActivity()

        val ad = AlertDialog.Builder(act)

        ad.setMessage(R.string.confirm_run_in_background_msg)

        ad.setNeutralButton(
            if (BatteryOptimizationHelper.isBatteryOptimizationRelevant(act)) {
                R.string.request_disable_black_list
            } else {
                BaseStrings.allow_notifications
            }
        ) { di, i ->
            BatteryOptimizationHelper.requestIgnoreBatteryOptimization(act)
            dismiss()
        }

        ad.setPositiveButton(StringRes.ok) { di, i ->
            if (act is AlertDialogFragment.Callback) {
                act.onDialogResult(23170, null)
            }
            dismiss()
        }

        return ad.create()
    }
}
