package app.dialog2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Reusable fragment for showing a basic alert dialog.
 *
 * @see	 Callback
 */
open class AlertDialogFragment : DialogFragment() {

    /**
     * Container activity or parent fragment must implement this interface in order to receive event
     * callbacks.
     */
    interface Callback {
        /**
         * Called when the positive button was clicked.
         * @param requestCode The request code.
         * @param data The intent with the result or `null`.
         */
        fun onDialogResult(requestCode: Int, data: Intent?)

        /**
         * Called when the negative button was clicked.
         * @param requestCode The request code.
         * @param data The intent with the result or `null`.
         */
        fun onDialogNegative(requestCode: Int, data: Intent?)

        /**
         * Called when the dialog was dismissed.
         *
         * @param requestCode The request code.
         */
        fun onDialogDismissed(requestCode: Int)

        /**
         * Called when the neutral button was clicked.
         *
         * @param requestCode The request code as given by the "action" parameter or the target request code.
         */
        fun onDialogNeutral(requestCode: Int)
    }

    private var resultIntent: Intent? = null

    private var requestCode = 0

    protected open fun shouldSkipResult(): Boolean {
        return false
    }

    /**
     * Deliver the result if providable.
     */
    protected fun deliverResult() {
        // A target fragment implementing Callback takes precedence over the activity; otherwise
        // the activity is checked as the receiver.
        val callbackReceiver =
            (if (targetFragment is Callback) targetFragment else activity)

        if (callbackReceiver is Callback) {
            callbackReceiver.onDialogResult(requestCode, resultIntent)
        } else if (targetFragment != null) {
            targetFragment!!.onActivityResult(requestCode, Activity.RESULT_OK, resultIntent)
        }
    }

    /**
     * Modify the builder.
     * Sub classes may override this, check for valid args and build its own layout.
     *
     * @param args      The fragment arguments.
     * @param builder   The [android.app.AlertDialog.Builder].
     */
    protected open fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        // empty by default
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = activity
        val builder = AlertDialog.Builder(ctx)
        builder.apply {
            if (arguments != null) {
                val args = arguments

                // The "action" argument overrides the target request code, so callers without a
                // target fragment can still tag the result.
                requestCode = if (args!!.containsKey("action")) args.getInt("action") else targetRequestCode

                if (args.containsKey("returnData")) {
                    // Stays null when "returnData" is absent, so callbacks receive a null intent.
                    resultIntent = args.getParcelable("returnData")
                }

                // The positive button is shown unless "bt.pos.visible" is explicitly false; its
                // text falls back to the platform OK string.
                if (if (args.containsKey("bt.pos.visible")) args.getBoolean("bt.pos.visible") else true) {
                    val text = (args
                        .getString("bt.pos.txt")
                        ?: getString(android.R.string.ok))
                    setPositiveButton(text) { _, _ ->
                        deliverResult()
                    }
                }

                val title = args.getString("title")
                if (title != null) {
                    setTitle(title)
                }

                // "msg" wins over "msg_cs" when both are set; the CharSequence variant allows
                // styled text.
                if (args.containsKey("msg")) {
                    setMessage(args.getString("msg"))
                } else if (args.containsKey("msg_cs")) {
                    setMessage(args.getCharSequence("msg_cs"))
                }

                if (args.containsKey("dlg_cnc")) {
                    setCancelable(args.getBoolean("dlg_cnc"))
                }

                // Same default-visible rule as the positive button, with the platform Cancel
                // string as fallback text.
                if (if (args.containsKey("bt.neg.visible")) args.getBoolean("bt.neg.visible") else true) {
                    val text = (args
                        .getString("bt.neg.txt")
                        ?: getString(android.R.string.cancel))
                    setNegativeButton(text) { _, _ ->
                        if (shouldSkipResult()) return@setNegativeButton

                        val callbackReceiver =
                            (if (targetFragment is Callback) targetFragment else activity)
                                as? Callback ?: return@setNegativeButton
                        callbackReceiver.onDialogNegative(requestCode,
                            resultIntent)
                    }
                }

                // No neutral button unless "bt.neutral.text" is given; this returns from apply
                // only, so configureBuilder still runs.
                if (!args.containsKey("bt.neutral.text")) return@apply

                setNeutralButton(args.getString("bt.neutral.text")) { _, _ ->
                    val callbackReceiver =
                        (if (targetFragment is Callback) targetFragment else activity)
                            as? Callback ?: return@setNeutralButton
                    callbackReceiver.onDialogNeutral(requestCode)
                }
            }
        }

        // Runs after the argument-driven setup, so a subclass can override any button, title or
        // message set above.
        configureBuilder(arguments, builder)

        return builder.create()
    }

    /**
     * Called when the dialog is dismissed.
     *
     * @param dialog The calling dialog.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Only the activity is notified on dismiss, never the target fragment, unlike the button
        // callbacks.
        val callbackReceiver = activity as? Callback
        callbackReceiver?.onDialogDismissed(requestCode)
    }

    companion object
}
