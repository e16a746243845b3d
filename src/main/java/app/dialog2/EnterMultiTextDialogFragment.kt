/*
 * Builds an alert dialog with one text field per entry of the "text.hints" argument and returns
 * the trimmed texts when OK or the keyboard's done action is used. onCreateDialog copies the
 * arguments into fields, inflates the text fields into inputs and sets an initial focus.
 * onActivityCreated then selects the chosen field's text and asks for the soft keyboard.
 * submitResult collects the texts, adds the echoed item ID or parcelable, and hands them to at
 * most one receiver before dismissing. onSaveInstanceState stores the raw texts and the focused
 * field, and onCreateDialog reads them back so typed text survives recreation.
 */
package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.InputFilter
import android.text.TextUtils
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputLayout
import app.geo.PolylineHelper
import res.DimenRes

/**
 * A dialog to enter multiple text.
 *
 * There are 2 available callbacks for this dialog. Either the parent activity or any launching fragment
 * can implement [EnterMultiTextDialogFragment.EnterMultiTextListener] or a result for the fragment manager can be set
 * using the 'reqKey' on creating the dialog.
 *
 * A target fragment without the listener gets the result through onActivityResult.
 */
class EnterMultiTextDialogFragment : DialogFragment(),
        TextView.OnEditorActionListener {

    /**
     * Receives the entered texts in field order; requestCode is the "action" argument when the
     * activity implements this, or the target request code when a target fragment does.
     */
    interface EnterMultiTextListener {
        fun onMultiTextEntered(requestCode: Int, names: Array<String>, data: Bundle)
    }

    /**
     * Fields in the order of the hints; an index here is also the index in the returned names
     * array and in the saved "text.sugs" array.
     */
    private val inputs = ArrayList<EditText>()

    /**
     * Request code from the "action" argument, passed to the activity listener and to
     * onActivityResult; it stays -1 when there are no arguments.
     */
    private var action = -1
    /**
     * Set only when the "ret.itemId" argument exists, so the ID is echoed back only if it was
     * given, even when its value is 0.
     */
    private var hasItemId = false
    private var itemId = 0L
    /**
     * Like hasItemId, marks that "ret.parc" was given, so a null parcelable that was passed in is
     * still returned under the same key.
     */
    private var hasParcelable = false
    private var parcelable: Parcelable? = null
    /**
     * When set, the result goes to the parent fragment manager under this key and no listener is
     * tried.
     */
    private var requestKey: String? = null
    /**
     * Index from the "focused" argument; -1 or an index past the last field means the last field
     * gets focus.
     */
    private var focusedIndex = -1

    /**
     * Receivers are tried in a fixed order: request key, activity listener, target fragment
     * listener, then onActivityResult on a plain target fragment; if none applies, the dialog just
     * closes and nothing is delivered.
     */
    private fun submitResult() {
        // When the fragment is no longer attached to an activity, nothing is sent and the dialog
        // stays open.
        activity ?: return
        hideKeyboard()

        // Texts are trimmed, so " Home " becomes "Home" and a field holding only spaces yields an
        // empty string.
        val names = Array(inputs.size) { "" }
        inputs.forEachIndexed { index, editText -> names[index] = editText.text.toString().trim() }

        // The extra values come back under the same keys they were passed in, so the caller can
        // tell which item the names belong to.
        val data = Bundle().apply {
            if (hasItemId)
                putLong("ret.itemId", itemId)
            if (hasParcelable)
                putParcelable("ret.parc", parcelable)
        }

        when {
            requestKey != null -> {
                // Only this path puts the names into the bundle; the listener paths pass them as a
                // separate argument.
                data.putStringArray("names", names)
                parentFragmentManager.setFragmentResult(requestKey!!, data)
            }
            activity is EnterMultiTextListener -> {
                (activity as EnterMultiTextListener).onMultiTextEntered(action, names, data)
            }
            targetFragment is EnterMultiTextListener -> {
                (targetFragment as EnterMultiTextListener).onMultiTextEntered(targetRequestCode, names, data)
            }
            targetFragment != null -> {
                // A target without the listener gets the bundle extras and the names on an Intent,
                // with RESULT_OK and the action as the request code.
                val i = Intent().apply {
                    putExtras(data)
                    putExtra("names", names)
                }
                targetFragment?.onActivityResult(action, Activity.RESULT_OK, i)
            }
            else -> {
                dismiss()
                return
            }
        }

        dismiss()
    }

    /**
     * Every field sits in the dialog window, so the last field's token serves for all of them;
     * with no fields there is no token, and nothing is done.
     */
    private fun hideKeyboard() {
        if (inputs.isNotEmpty()) {
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(inputs.last().windowToken, 0)
        }
    }

    private fun onPositiveClick(di: DialogInterface, which: Int) {
        submitResult()
    }

    /**
     * Cancel sends no result and only hides the keyboard before closing.
     */
    private fun onNegativeClick(di: DialogInterface, which: Int) {
        hideKeyboard()
        dialog?.dismiss()
    }

    /**
     * Selects all text in the chosen field, so a prefilled value is replaced by the first key
     * typed, and asks the dialog window to show the keyboard.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (inputs.isNotEmpty()) {
            // With "focused" = 1 and three fields, the middle field is used; with no argument, or
            // with "focused" = 5, the last field is used.
            val inputToUseFocus = if (focusedIndex != -1 && focusedIndex < inputs.size) inputs[focusedIndex]
            else inputs.last()

            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            inputToUseFocus.selectAll()
            inputToUseFocus.requestFocus()
        }
    }

    /**
     * Argument values are copied into fields here, and submitResult and onActivityCreated read
     * them later.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        val args = arguments
        if (args != null) {
            action = args.getInt("action")
            requestKey = args.getString("reqKey")
            if (args.containsKey("ret.itemId")) {
                itemId = args.getLong("ret.itemId")
                hasItemId = true
            }
            if (args.containsKey("ret.parc")) {
                parcelable = args.getParcelable("ret.parc")
                hasParcelable = true
            }
            if (args.containsKey("focused"))
                focusedIndex = args.getInt("focused")

            if (args.containsKey("title"))
                builder.setTitle(args.getString("title"))
        }

        val inflater = layoutInflater
        val dpSpacing = resources.getDimensionPixelSize(DimenRes.dialog_padding)

        val container = LinearLayout(context).apply {
            val lp = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT)
            setPadding(dpSpacing, dpSpacing, dpSpacing, dpSpacing)
            layoutParams = lp
            orientation = LinearLayout.VERTICAL
        }

        // Without "text.hints" the dialog has no fields, only the buttons.
        if (args != null && args.containsKey("text.hints")) {
            val hints = args.getStringArray("text.hints")
            val lines = if (args.containsKey("lines"))
                args.getIntArray("lines")
            else
                null

            // Saved texts take priority over the "text.sugs" argument, so text typed before
            // recreation replaces the initial suggestions; both use the same key.
            val prefilledSugs: Array<String>? = when {
                savedInstanceState?.containsKey("text.sugs") == true ->
                    savedInstanceState.getStringArray("text.sugs")
                args.containsKey("text.sugs") ->
                    args.getStringArray("text.sugs")
                else ->
                    null
            }

            if (hints != null) {
                val hintsSize = hints.size
                for ((idx, hint) in hints.withIndex()) {
                    // Passing true attaches the item to the container and returns the container
                    // itself, so findViewById finds the first view still carrying the layout's ID.
                    // Giving each found view a new ID makes the next iteration find the freshly
                    // added copy.
                    val v = inflater.inflate(LayoutIds.text_input_item, container, true)

                    val til = v.findViewById<TextInputLayout>(ResourceIds.text_input_layout)
                    til.id = PolylineHelper.generateViewId()
                    val editText = v.findViewById<EditText>(ResourceIds.edit_text).apply {
                        id = PolylineHelper.generateViewId()
                    }
                    til.hint = hint

                    // A suggestions array shorter than the hints leaves the remaining fields
                    // empty.
                    if (prefilledSugs != null && idx < prefilledSugs.size)
                        editText.setText(prefilledSugs[idx])

                    // A "lines" value sets the height and the length limit: 1 gives a single-line
                    // field capped at 32 characters, and 3 gives three lines capped at 96. A value
                    // of 0, a negative value or a missing entry keeps the layout's defaults.
                    if (lines != null && idx < lines.size) {
                        val curLines = lines[idx]
                        if (curLines > 0) {
                            when (curLines) {
                                1 -> {
                                    editText.isSingleLine = true
                                    editText.filters = arrayOf(InputFilter.LengthFilter(32))
                                    editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                }
                                else -> {
                                    editText.setLines(curLines)
                                    editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                    editText.filters = arrayOf(InputFilter.LengthFilter(curLines * 32))
                                }
                            }
                            editText.ellipsize = TextUtils.TruncateAt.END
                        }
                    }

                    editText.setOnEditorActionListener(this)

                    // With three hints, the first two fields show a next action and the last shows
                    // done, which onEditorAction turns into a submit.
                    editText.imeOptions = if (idx < hintsSize - 1) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE
                    inputs.add(editText)
                }
            }
        }

        builder.setView(container)

        val okLabel = if (args != null && args.containsKey("bt.pos.txt"))
            args.getString("bt.pos.txt")
        else
            getString(android.R.string.ok)
        builder.setPositiveButton(okLabel) { d, w -> onPositiveClick(d, w) }
        builder.setNegativeButton(android.R.string.cancel) { d, w -> onNegativeClick(d, w) }

        // Restores focus to the field saved in onSaveInstanceState and ignores an out-of-range
        // index; with nothing saved, the first field gets focus.
        if (inputs.size > 0) {
            if (savedInstanceState?.containsKey("focus.index") == true) {
                val focusIndex = savedInstanceState.getInt("focus.index")
                if (focusIndex in 0 until inputs.size) {
                    inputs[focusIndex].requestFocus()
                }
            } else {
                inputs[0].requestFocus()
            }
        }

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        return builder.create()
    }

    /**
     * Only the done action is consumed and submits; other actions return false so the framework
     * handles them, for example moving to the next field.
     */
    override fun onEditorAction(tv: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            android.view.inputmethod.EditorInfo.IME_ACTION_DONE -> {
                submitResult()
                true
            }
            else -> false
        }
    }

    /**
     * Texts are saved untrimmed under "text.sugs", the key onCreateDialog checks first. The focus
     * index is written only when a field has focus, and the last focused field wins.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val texts = Array(inputs.size) { "" }
        var focusIndex = -1
        inputs.forEachIndexed { index, editText ->
            texts[index] = editText.text.toString()
            if (editText.hasFocus())
                focusIndex = index
        }
        outState.putStringArray("text.sugs", texts)
        if (focusIndex != -1)
            outState.putInt("focus.index", focusIndex)
    }

    companion object
}
