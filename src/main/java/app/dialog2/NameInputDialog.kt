/*
 * Asks the user for a single name in an alert dialog and delivers the trimmed text to the caller,
 * optionally with item IDs and an extras Bundle passed through from the arguments. onCreateDialog
 * sets the title, hint, suggestion, cancelability and button labels from the arguments. Both the
 * positive button and the keyboard's Done action end in submitName. Delivery goes through a
 * fragment result when a request key is given, otherwise through a listener interface or
 * onActivityResult on the target. The typed text is saved across recreation and restored in
 * preference to the suggestion.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputEditText

/**
 * A dialog to input a name.
 */
class NameInputDialog : DialogFragment(), TextView.OnEditorActionListener {

    private var action = 0
    private lateinit var nameField: TextInputEditText
    private var hasItemIds = false
    private var itemIds: LongArray? = null
    private var extras: Bundle? = null
    private var requestKey: String? = null

    /**
     * Chooses one delivery path. With a requestKey, the result Bundle holds "name", "xtra", and
     * "itemIds" only if that key was in the arguments. Without one, an OnNameEnteredListener
     * activity or target fragment is called, or else the target gets an Intent through
     * onActivityResult. In every path the dialog is dismissed afterwards.
     */
    private fun submitName() {
        hideKeyboard()
        val name = nameField.text.toString().trim()

        val rk = requestKey
        if (rk != null) {
            val result = Bundle()
            result.putString("name", name)
            if (hasItemIds) result.putLongArray("itemIds", itemIds)
            extras?.let { result.putBundle("xtra", it) }
            setFragmentResult(rk, result)
        } else {
            val tarFrag = targetFragment
            // With no target fragment, an activity that does not implement the listener receives
            // nothing.
            if (tarFrag == null) {
                val act = activity
                if (act is OnNameEnteredListener) act.onNameEntered(action, name, itemIds, extras)
            } else if (tarFrag is OnNameEnteredListener) {
                // The target listener gets targetRequestCode, while the activity and
                // onActivityResult paths get action; the two differ only when an "action" argument
                // was given.
                tarFrag.onNameEntered(targetRequestCode, name, itemIds, extras)
            } else {
                val result = Intent()
                result.putExtra("name", name)
                if (hasItemIds) result.putExtra("itemIds", itemIds)
                tarFrag.onActivityResult(action, Activity.RESULT_OK, result)
            }
        }
        dismiss()
    }

    private fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nameField.windowToken, 0)
    }

    private fun onPositiveClicked(dialog: DialogInterface, which: Int) {
        submitName()
    }

    private fun onNegativeClicked(dialog: DialogInterface, which: Int) {
        hideKeyboard()
        this.dialog?.dismiss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Opening with the keyboard visible and all text selected lets the first keystroke replace
        // the suggested name.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        nameField.selectAll()
        nameField.requestFocus()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val adb = AlertDialog.Builder(activity)
        // The content view and the name field are created only inside this block, so the dialog
        // expects arguments to be set.
        arguments?.let { args ->
            action = if (args.containsKey("action")) {
                args.getInt("action")
            } else {
                this.targetRequestCode
            }

            requestKey = args.getString("requestKey")
            if (args.containsKey("itemIds")) {
                itemIds = args.getLongArray("itemIds")
                hasItemIds = true
            }
            if (args.containsKey("xtra")) {
                extras = args.getBundle("xtra")
            }

            if (args.containsKey("title")) {
                adb.setTitle(args.getString("title"))
            }

            val inflater = layoutInflater
            val contentView = inflater.inflate(LayoutIds.name_input_dialog, null)
            adb.setView(contentView)
            nameField = contentView.findViewById(ResourceIds.name_edit)
            if (args.containsKey("name.hint")) {
                nameField.hint = args.getString("name.hint")
            }
            // A saved entry from onSaveInstanceState wins over the argument suggestion, so an
            // edited name survives recreation.
            if (savedInstanceState != null && savedInstanceState.containsKey("name.sug")) {
                nameField.setText(savedInstanceState.getString("name.sug"))
            } else if (args.containsKey("name.sug")) {
                nameField.setText(args.getString("name.sug"))
            }
            // Cancelability changes only when "cnclbl" is present; otherwise the builder's default
            // applies.
            if (args.containsKey("cnclbl")) {
                adb.setCancelable(args.getBoolean("cnclbl"))
            }

            val posBtTxt =
                if (args.containsKey("bt.pos.txt")) args.getString("bt.pos.txt") else getString(
                    android.R.string.ok
                )
            adb.setPositiveButton(posBtTxt) { dlg: DialogInterface, which: Int ->
                onPositiveClicked(
                    dlg,
                    which
                )
            }

            val negBtnTxt =
                if (args.containsKey("bt.neg.txt")) args.getString("bt.neg.txt") else getString(
                    android.R.string.cancel
                )
            adb.setNegativeButton(negBtnTxt) { dlg: DialogInterface, which: Int ->
                onNegativeClicked(
                    dlg,
                    which
                )
            }
        }

        nameField.setOnEditorActionListener(this)

        return adb.create()
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        var handled = false
        // Only the Done action submits; other editor actions return false and are left to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitName()
            handled = true
        }
        return handled
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(
            "name.sug", nameField.text.toString().trim()
        )
    }

    interface OnNameEnteredListener {

        fun onNameEntered(action: Int, name: String?, itemIds: LongArray?, extras: Bundle?)
    }

    companion object
}
