/*
 * Lets the user edit a stored track's name, activity and description and writes them back to the
 * TrackDatabase. onCreate loads the track by the "track_id" argument and reads which field to
 * focus. onCreateDialog inflates and fills the form and attaches listeners. The show listener then
 * fetches and disables Save and focuses a field. Any later text change re-enables Save. The Save
 * button or the Done key in the description field calls save, which updates the track, reports to
 * the target fragment and dismisses.
 */
package app.dialog2

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.bulkdownload.TrackDatabase
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.ViewIds
import geo2.TrackInfo

class TrackEditDialogFragment : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    private var track: TrackInfo? = null
    private lateinit var etName: EditText
    private lateinit var etActivity: AutoCompleteTextView
    private lateinit var etDesc: EditText
    /**
     * Selects the field focused on show: 0 is the name, 1 the description, 2 the activity; any
     * other value selects nothing.
     */
    private var focusField: Int = 0

    private lateinit var trackMan: TrackDatabase
    /**
     * This is only assigned in the show listener, because the dialog's buttons do not exist before
     * the dialog is shown.
     */
    private lateinit var btSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackMan = TrackDatabase.getOrCompute(requireContext())

        // With no arguments at all, track stays null, the fields start empty and save only
        // dismisses.
        arguments?.let {
            if (!it.containsKey("track_id"))
                throw IllegalStateException("Missing arguments!")
            val trackId = it.getLong("track_id")

            track = trackMan.getTrackInfo(trackId)

            if (it.containsKey("fcsd"))
                focusField = it.getInt("fcsd")
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val builder = AlertDialog.Builder(activity)
        val li = activity.layoutInflater
        val view = li.inflate(LayoutIds.dlg_track_edit, null)
        etName = view.findViewById(ViewIds.et_name)
        etActivity = view.findViewById(ViewIds.et_activity)
        etDesc = view.findViewById(ViewIds.et_desc)

        // The fields are filled before the watchers are added, so this initial text does not
        // enable Save.
        etName.setText(track?.label)
        etActivity.setText(track?.getLabel3())
        etDesc.setText(track?.getDescription())

        etName.addTextChangedListener(this)
        etActivity.addTextChangedListener(this)
        etDesc.addTextChangedListener(this)
        etDesc.setOnEditorActionListener(this)

        // Activity suggestions are attached only when the database returns at least one.
        val activities = trackMan.queryActivities()
        if (activities.isNotEmpty()) {
            val adapter = ArrayAdapter(requireContext(), LayoutIds.dropdown_item, activities)
            etActivity.setAdapter(adapter)

        }
        builder.setView(view)
        builder.setPositiveButton(StringRes.save) { d, i -> onPositiveClick(d, i) }
        val dialog = builder.create()
        // The positive button can only be fetched once the dialog is showing, hence the show
        // listener.
        dialog.setOnShowListener { d ->
            onDialogShow(dialog, d)
        }
        return dialog
    }

    private fun onPositiveClick(d: DialogInterface?, w: Int) {
        save()
    }

    private fun onDialogShow(dialog: AlertDialog, d: DialogInterface) {
        btSave = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Save starts disabled, so the button cannot save until some text changes.
        btSave.isEnabled = false

        when (focusField) {
            0 -> etName.selectAll()
            1 -> {
                etDesc.selectAll()
                etDesc.requestFocus()
            }
            2 -> {
                etActivity.selectAll()
                etActivity.requestFocus()
            }
        }

    }

    private fun save() {
        track?.let {
            // Values are trimmed before being stored and returned, so " Run " is saved as "Run".
            val name = etName.text.toString().trim()
            it.label = name

            val desc = etDesc.text.toString().trim()
            it.setDescription(desc)

            val activity = etActivity.text.toString().trim()
            it.setLabel3(activity)

            trackMan.updateTrackInfo(it)
            Toast.makeText(this@TrackEditDialogFragment.activity, StringRes.changes_saved, Toast.LENGTH_SHORT).show()

            // The trimmed values go straight to the target fragment's onActivityResult under
            // "name", "desc" and "activity" with RESULT_OK; without a target, only the database is
            // updated.
            val targetFragment = targetFragment
            if (targetFragment != null) {
                val intent = Intent()
                intent.putExtra("name", name)
                intent.putExtra("desc", desc)
                intent.putExtra("activity", activity)
                targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)

            }

        }

        // Dismiss runs even when track is null, so the dialog closes either way.
        dialog?.dismiss()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Pressing Done in the description field saves, just like the Save button.
        return if (actionId == EditorInfo.IME_ACTION_DONE) {
            save()
            // Returning true consumes the Done action; other actions return false and keep their
            // default handling.
            true
        } else false
    }

    // --- TextWatcher methods

    override fun afterTextChanged(s: Editable) {
        // The guard skips changes that arrive before the dialog is shown, when the button has not
        // been fetched yet.
        if (::btSave.isInitialized)
            btSave.isEnabled = true
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    companion object {
    }
}
