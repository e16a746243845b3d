/*
 * Shows an untitled dialog with a single text field, prefilled and fully selected, and hands the
 * trimmed text to a TextInputListener on OK. The listener is looked up first on the activity and
 * then on the target fragment. Its Boolean return decides whether the dialog closes, so a listener
 * can reject input and keep the dialog open. The soft keyboard is hidden before both submit and
 * cancel.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

/**
 * Dialog to enter a text.
 */
class EditTextDialogFragment : DialogFragment() {

    private lateinit var editText: EditText
    /**
     * Set in onCreateDialog and only sent to an activity listener; a target fragment gets
     * targetRequestCode instead.
     */
    private var action: Int = 0

    /**
     * Callback interface for components that need to handle text input.
     */
    interface TextInputListener {
        /**
         * Text was entered in the dialog.
         *
         * @param requestCode The dialog's action or request code.
         * @param editText The [EditText] field for the input.
         * @param text The text entered.
         * @return true if the listener has consumed the event, false otherwise.
         */
        fun onTextEntered(requestCode: Int, editText: EditText, text: String): Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Combines the no-title style with the AppCompat dialog theme.
        setStyle(STYLE_NO_TITLE, androidx.appcompat.R.style.Theme_AppCompat_Dialog)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!
        this.action = if (args.containsKey("action")) args.getInt("action") else targetRequestCode

        val b = AlertDialog.Builder(activity)
        val inflater = layoutInflater
        val v = inflater.inflate(LayoutIds.dialogEditText, null)
        b.setView(v)
        editText = v.findViewById(ResourceIds.editText)

        if (args.containsKey("name.hint")) { editText.hint = args.getString("name.hint") }

        // A value in the saved state takes precedence over the suggestion in the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
            val name = savedInstanceState.getString("name.sug")
            editText.setText(name)
        } else if (args.containsKey("name.sug")) {
            editText.setText(args.getString("name.sug"))
        }

        // The whole text is selected so that typing replaces the suggestion in one go.
        editText.selectAll()

        b.setPositiveButton(android.R.string.ok) { di, i -> onOkClicked(di, i) }
        b.setNegativeButton(android.R.string.cancel) { di, i -> onCancelClicked(di, i) }

        return b.create()
    }

    /**
     * Submit the text.
     */
    private fun submitText() {
        hideKeyboard()
        // Surrounding whitespace is trimmed, so "  Home " arrives as "Home"; an empty result is
        // still passed on.
        val text = editText.text.toString().trim()
        val act = activity
        if (act is TextInputListener) {
            // The dialog stays open on false; the listener also receives the EditText itself, so
            // it can act on the field.
            if (act.onTextEntered(action, editText, text)) {
                dismiss()
            }
        } else {
            val targetFragment = targetFragment
            if (targetFragment is TextInputListener) {
                if (targetFragment.onTextEntered(targetRequestCode, editText, text)) {
                    dismiss()
                }
            } else {
                // Without any listener, the text is dropped and the dialog just closes.
                dismiss()
            }
        }
    }

    /**
     * Hide the keyboard again.
     */
    private fun hideKeyboard() {
        val mgr = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the field's window token, so the EditText must be attached to a window at this
        // point.
        mgr.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun onOkClicked(di: DialogInterface, i: Int) {
        submitText()
    }

    private fun onCancelClicked(di: DialogInterface, i: Int) {
        hideKeyboard()
        dismiss()
    }

    companion object {
    }
}
