package app.dialog2

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import res.DialogLayoutIds
import res.DialogViewIds

/**
 * Base class for progress dialogs.
 *
 */
open class ProgressDialogBase : AlertDialogFragment() {

    protected lateinit var progressBar: ProgressBar
    private lateinit var messageView: TextView
    protected lateinit var primaryProgressText: TextView
    protected lateinit var secondaryProgressText: TextView

    override fun configureBuilder(args: Bundle?, b: AlertDialog.Builder) {
        val inflater = layoutInflater
        val customView = inflater.inflate(DialogLayoutIds.dlg_progress, null)

        progressBar = customView.findViewById(DialogViewIds.pb_progress)
        messageView = customView.findViewById(DialogViewIds.tv_progress_msg)
        primaryProgressText = customView.findViewById(DialogViewIds.tv_progress0)
        secondaryProgressText = customView.findViewById(DialogViewIds.tv_progress1)

        /* Replace default message by a textview, that can later be updated. */
        if ((args != null) && args.containsKey("msg")) {
            // Clearing the builder message keeps the dialog from showing the text twice; it is
            // shown in the custom text view instead, where it can be changed while the dialog is
            // open.
            b.setMessage(null)
            messageView.text = args.getString("msg")
        }

        // Subclasses that set up real progress values return true; otherwise the bar spins as
        // indeterminate because no progress numbers will arrive.
        if (!initCustomView(args, b, customView)) {
            progressBar.isIndeterminate = true
        }

        // The view is set last so every child view is configured before the builder takes it.
        b.setView(customView)
    }

    /**
     * Allow implementing classes to do custom views init. If the method returns `true` the progress bar is not
     * set to indeterminate, otherwise it is.
     *
     * @param args The optional arguments passed to this dialog.
     * @param b Access to the "AlertDialog.Builder"
     * @param customView The custom view of the dialog.
     * @return By default returns `false`.
     */
    protected open fun initCustomView(args: Bundle?, b: AlertDialog.Builder, customView: View): Boolean {
        return false
    }
}
