/*
 * Shows an AlertDialog with two text views holding a start and an end date, seeded from the
 * timestamps in the fragment arguments and formatted through DateFormatter. Tapping either view
 * opens a DatePickerFragment that targets this fragment with its own request code, and the picked
 * value comes back through onActivityResult into the matching view. On OK, both texts are parsed
 * back into timestamps and passed to this dialog's own target fragment through its
 * onActivityResult. The picked dates live only in the text views, so onCreateDialog must run
 * before any picker result or confirmation arrives.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.geo.DateFormatter
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ViewIds

/**
 * A custom dialog implementation for picking a date-range.
 */
class DateRangeDialog : DialogFragment() {

    companion object {
        const val BUNDLE_ARG_START_TIMESTAMP = "start_ts"
        const val BUNDLE_ARG_END_TIMESTAMP = "end_ts"
    }

    /**
     * Initial timestamps from the arguments, 0 when absent; they seed the views and the pickers
     * and are not updated by picker results.
     */
    private var startTs = 0L
    private var endTs = 0L
    private lateinit var dateUtils: DateFormatter

    private lateinit var tvDateStart: TextView
    private lateinit var tvDateEnd: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong yields 0 for a missing key, and the elvis operator covers a null arguments
        // bundle.
        startTs = arguments?.getLong(BUNDLE_ARG_START_TIMESTAMP) ?: 0L
        endTs = arguments?.getLong(BUNDLE_ARG_END_TIMESTAMP) ?: 0L

        // onCreate runs before onCreateDialog, so dateUtils is ready for the first showTimestamp
        // call.
        dateUtils = DateFormatter(requireContext())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        val builder = AlertDialog.Builder(ctx)

        val inflater = ctx.layoutInflater
        val dialogView = inflater.inflate(LayoutIds.dlgDateRange, null, false)
        builder.setView(dialogView)

        builder.setTitle("Specify a range")

        tvDateStart = dialogView.findViewById(ViewIds.tvDateStart)
        tvDateEnd = dialogView.findViewById(ViewIds.tvDateEnd)

        showTimestamp(tvDateStart, startTs)
        tvDateStart.setOnClickListener { pickStartDate(it) }

        showTimestamp(tvDateEnd, endTs)
        tvDateEnd.setOnClickListener { pickEndDate(it) }

        // Only a positive button is set, and onRangeConfirmed receives the dialog interface and
        // the button index.
        builder.setPositiveButton(android.R.string.ok, this::onRangeConfirmed)

        return builder.create()
    }


    private fun pickStartDate(v: View) {
        val datePickerFragment = DatePickerFragment()
        val args = Bundle()
        args.putLong("data_ts", startTs)
        datePickerFragment.arguments = args
        // Request code 169 is how onActivityResult knows the result belongs to the start view.
        datePickerFragment.setTargetFragment(this, 169)
        datePickerFragment.show(parentFragmentManager, "datepicker")
    }

    private fun pickEndDate(v:View) {
        val datePickerFragment = DatePickerFragment()
        val args = Bundle()
        args.putLong("data_ts", endTs)
        datePickerFragment.arguments = args
        // Request code 170 routes the result to the end view.
        datePickerFragment.setTargetFragment(this, 170)
        datePickerFragment.show(parentFragmentManager, "datepicker")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            // The picker reports its choice under the "data_ts" extra, and 0 is used if that extra
            // is missing.
            val ts = data!!.getLongExtra("data_ts", 0)
            if(requestCode == 169) {
                showTimestamp(tvDateStart, ts)
            } else if(requestCode == 170) {
                showTimestamp(tvDateEnd, ts)
            }
        }
    }

    private fun onRangeConfirmed(di: DialogInterface, i: Int) {
        // Without a target fragment, OK just closes the dialog.
        if (targetFragment != null) {
            val data = Intent()
            // Values come from the displayed text, so they reflect whatever the pickers last wrote
            // and not startTs or endTs.
            data.putExtra(BUNDLE_ARG_START_TIMESTAMP, readTimestamp(tvDateStart))
            data.putExtra(BUNDLE_ARG_END_TIMESTAMP, readTimestamp(tvDateEnd))
            // The caller's own targetRequestCode is passed back so it can tell this result apart
            // from others.
            targetFragment!!.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }
    }

    /**
     * Tries to read the timestamp from a text-view.
     */
    private fun readTimestamp(tv: TextView): Long {
        return dateUtils.parseDate(tv.text.toString())
    }

    /**
     * Formats a timestamp for display in the given text view.
     */
    private fun showTimestamp(tv: TextView, ts: Long) {
        tv.text = dateUtils.formatDate(ts)
    }

}
