/*
 * Builds an alert dialog in which the user names a track, picks an activity and a folder, and adds
 * a description. These details go to the hosting TrackingActivity, which starts recording.
 * onCreateDialog inflates the form, fills suggestions and folders from TrackDatabase, and
 * pre-fills the name. The Save button and the Done action on the description field both lead to
 * saveTrack. The spinner listener keeps the chosen folder in selectedFolderId.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import app.bulkdownload.TrackDatabase
import app.geo.DateFormatter
import app.geo.IntListCodec
import app.geo.Logger
import res.ResStrings
import com.miberen.mapapp.ui.ItemIdArrayAdapter
import geo2.StoredItem

/**
 * Display a dialog for entering the track/activity details.
 */
class TrackSaveDialogFragment : DialogFragment(), TextView.OnEditorActionListener {

    private lateinit var nameInput: EditText
    private lateinit var activityInput: AutoCompleteTextView
    private lateinit var descriptionInput: EditText

    /**
     * Stays -1 when the folder list is empty or nothing has been selected, and is passed to
     * beginRecording unchanged.
     */
    private var selectedFolderId = -1L
    private lateinit var folderSpinner: AppCompatSpinner
    private lateinit var folderGroup: View

    /**
     * Get the name for the new track.
     *
     * @param trackMan the [TrackDatabase] to use.
     * @return the default name.
     */
    private fun defaultTrackName(trackMan: TrackDatabase): String {
        try {
            // The default name is the formatted maximum track time from the database. A result of
            // 0 or less, or an exception (which is logged), falls back to the current time.
            val lastTimestamp = trackMan.aggregateTrackTimes(IntListCodec.MinMax.MAX)
            if (lastTimestamp > 0L) {
                return DateFormatter.formatMillis(lastTimestamp)
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return DateFormatter.formatMillis(System.currentTimeMillis())
    }

    private fun saveTrack() {
        val ctx = activity
        // If the host is not a TrackingActivity, nothing is recorded, the dialog is not dismissed,
        // and an error toast is shown.
        if (ctx is TrackingActivity) {
            ctx.beginRecording(
                nameInput.text.toString(),
                activityInput.text.toString(),
                descriptionInput.text.toString(),
                selectedFolderId
            )
            dialog?.dismiss()
        } else {
            Toast.makeText(ctx, ResStrings.errorOccurred, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireActivity()
        val b = AlertDialog.Builder(ctx)
        val layoutInflater = ctx.layoutInflater
        // Inflated without a parent because the AlertDialog places the view itself through
        // setView.
        val contentView = layoutInflater.inflate(LayoutIds.trackSaveDialog, null)

        nameInput = contentView.findViewById(ViewIds.etName)
        activityInput = contentView.findViewById(ViewIds.actvActivity)
        descriptionInput = contentView.findViewById(ViewIds.etDescription)
        descriptionInput.setOnEditorActionListener(this)

        val appCtx = requireContext()
        val trackMan = TrackDatabase.getInstance(appCtx)
        val activities = trackMan.queryActivities()
        // With no stored activities, the field gets no adapter and so offers no suggestions.
        if (activities.isNotEmpty()) {
            val actAdapter = ArrayAdapter<String>(
                appCtx, android.R.layout.simple_dropdown_item_1line, activities
            )
            activityInput.setAdapter(actAdapter)
        }

        folderSpinner = contentView.findViewById(ViewIds.spFolder)
        folderGroup = contentView.findViewById(ViewIds.folderGroup)
        val folders = StoredItem.withRootItem(trackMan)
        // The folder group is made visible only when there are folders. The listener stores the
        // adapter's item id rather than the position.
        if (folders.isNotEmpty()) {
            val spinnerAdapter = ItemIdArrayAdapter(
                appCtx,
                folders,
                android.R.layout.simple_spinner_item,
            )
            folderSpinner.adapter = spinnerAdapter
            folderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedFolderId = id
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            folderGroup.visibility = View.VISIBLE
        }

        val defaultTrackName = defaultTrackName(trackMan)
        nameInput.setText(defaultTrackName)
        // The default name is selected so that typing replaces it, and focus puts the cursor in
        // this field.
        nameInput.selectAll()
        nameInput.requestFocus()

        b.setView(contentView)
        b.setPositiveButton(StringRes.save) { dialog, which ->
            saveTrack()
        }
        val args = arguments
        // The Discard button is left out only when the arguments hold hide_dscrd_bt set to true.
        // When shown, it asks the host to show its stop dialog.
        if (args == null || !args.getBoolean("hide_dscrd_bt", false)) {
            b.setNegativeButton(StringRes.discard) { dialog, which ->
                (ctx as? TrackingActivity)?.showStopDialog()
            }
        }

        return b.create()
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done action saves. Any other action returns false, so the default editor
        // handling applies.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveTrack()
            return true
        }
        return false
    }

    companion object
}
