/*
 * Shows the strings of the "slct.arr" argument as a tappable list in an alert dialog. It reports
 * the tapped position, with the action and the returnData Intent, to the hosting activity or the
 * target fragment. Arguments are required, and an optional "cst.thm" theme wraps the context used
 * for both the builder and the inflated layout.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

/**
 * Dialog fragment to display a choice list
 */
class ListChoiceDialogFragment : DialogFragment() {

    interface ListChoiceListener {
        fun onChoiceSelected(action: Int, idx: Int, data: Intent?)
    }

    private var action = 0
    private var returnData: Intent? = null
    private var closeAfterClick = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments!!

        if (args.containsKey("action"))
            action = args.getInt("action")
        if (args.containsKey("returnData"))
            returnData = args.getParcelable("returnData")
        if (args.containsKey("close_after_click"))
            closeAfterClick = args.getBoolean("close_after_click")

        val themeId = if (args.containsKey("cst.thm")) args.getInt("cst.thm") else -1

        // -1 means no custom theme; otherwise the layout is inflated through the wrapped context
        // so its views take the theme.
        val ctx = if (themeId == -1) {
            context
        } else {
            ContextThemeWrapper(activity, themeId)
        }

        val builder = AlertDialog.Builder(ctx)

        if (args.containsKey("title"))
            builder.setTitle(args.getString("title"))

        // The negative button has no listener, so it only closes the dialog.
        if (args.containsKey("bt.neg.txt"))
            builder.setNegativeButton(args.getString("bt.neg.txt"), null)

        val inflater = layoutInflater.cloneInContext(ctx)
        val v = inflater.inflate(LayoutIds.dlg_list_choice, null)
        if (args.containsKey("info_text")) {
            with(v.findViewById<TextView>(ResourceIds.tv_info)) {
                text = args.getString("info_text")
                visibility = View.VISIBLE
            }
        }

        // The layout is set as the dialog view only here, so without "slct.arr" the info text is
        // not shown either.
        if (args.containsKey("slct.arr")) {
            val lv = v.findViewById<ListView>(ResourceIds.list_view)
            val items = args.getStringArray("slct.arr")
            val adapter = ArrayAdapter(ctx!!, android.R.layout.simple_list_item_1, items!!)
            lv.adapter = adapter
            builder.setView(v)

            val activity: FragmentActivity? = activity
            // With neither listener, a tap does nothing and the dialog stays open; with
            // "close_after_click" false, it stays open after reporting, allowing several taps.
            lv.setOnItemClickListener { parent, view, position, _ ->
                if (activity is ListChoiceListener) {
                    activity.onChoiceSelected(action, position, returnData)
                    if (closeAfterClick)
                        dialog?.dismiss()
                } else if (targetFragment is ListChoiceListener) {
                    (targetFragment as ListChoiceListener?)?.onChoiceSelected(action, position, returnData)
                    if (closeAfterClick)
                        dialog?.dismiss()
                }
            }
        }

        return builder.create()
    }

    companion object
}
