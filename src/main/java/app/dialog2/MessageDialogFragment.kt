/*
 * Shows a dialog without a title whose content is a single text view from a custom layout. The
 * text and its size come from the optional "msg" and "txt.size" arguments, and any missing
 * argument leaves the layout's default.
 */
package app.dialog2

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

class MessageDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlg = super.onCreateDialog(savedInstanceState)
        // The no-title feature has to be requested before the window content is set, which happens
        // later when the dialog is shown.
        dlg.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dlg
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(LayoutIds.messageDialog, container, false)

        val tv = v.findViewById<TextView>(ResourceIds.msg) as TextView
        val args = arguments
        if (null != args) {
            if (args.containsKey("msg")) {
                tv.text = args.getString("msg")
            }
            if (args.containsKey("txt.size")) {
                // The float is read as scaled pixels (sp), so it follows the user's font size
                // setting.
                tv.textSize = args.getFloat("txt.size")
            }
        }

        return v
    }

    companion object
}
