/*
 * Shows a date picker that starts on the date of an optional "data_ts" millisecond timestamp and
 * reports the picked date to the target fragment as a timestamp under the same key in a result
 * Intent. The fragment is itself the dialog's date-set listener.
 */
package app.dialog2

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without arguments or the "data_ts" key, the picker opens on the current day.
        var millis = System.currentTimeMillis()

        val args: Bundle? = this.arguments
        if (args != null) {
            if (args.containsKey("data_ts")) {
                millis = args.getLong("data_ts")
            }
        }

        val cal = Calendar.getInstance()
        cal.setTimeInMillis(millis)
        val year = cal[Calendar.YEAR]
        val month = cal[Calendar.MONTH]
        val day = cal[Calendar.DAY_OF_MONTH]
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        if (targetFragment != null) {
            // A fresh Calendar keeps the current time of day, so the reported timestamp is the
            // chosen date at the moment of picking, not at midnight.
            val cal = Calendar.getInstance()
            cal[Calendar.YEAR] = year
            cal[Calendar.MONTH] = month
            cal[Calendar.DAY_OF_MONTH] = day
            val result = Intent()
            result.putExtra("data_ts", cal.time.time)
            targetFragment?.onActivityResult(targetRequestCode, DialogInterface.BUTTON_POSITIVE, result)
        }
    }

    companion object
}
