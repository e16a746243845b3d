/*
 * Shows a five-column grid of map marker icons for one marker category and reports the tapped
 * icon's type together with an action code chosen by the caller. onCreateDialog reads the action
 * and the category from the arguments and builds the icon list. MapIconAdapter calls back into
 * onIconSelected, which forwards the choice to a ListChoiceListener.
 */
package app.dialog2

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringRes
import com.miberen.mapapp.IconFactory

class IconPickerDialog : DialogFragment(), MapIconAdapter.OnIconSelectedListener {

    /**
     * Stays 0 when the fragment has no arguments; otherwise it comes from "action" or falls back
     * to the target request code.
     */
    private var selectedAction: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var cat = IconFactory.MarkerCategory.Waypoint
        arguments?.let { args ->
            selectedAction = if (args.containsKey("action")) {
                args.getInt("action")
            } else {
                this.targetRequestCode
            }

            if (args.containsKey("mapicons_cat")) {
                // An unknown category code keeps the Waypoint default.
                cat = IconFactory.MarkerCategory.fromCode(args.getInt("mapicons_cat")) ?: cat
            }
        }

        val ctx = requireContext()

        val dlgBuilder = AlertDialog.Builder(ctx)
        dlgBuilder.setTitle(StringRes.select_icon)
        val layoutInflater = layoutInflater
        val contentView = layoutInflater.inflate(LayoutIds.mapicons_dialog, null)
        val mapIconList = contentView.findViewById<RecyclerView>(ResourceIds.recyclerview)
        mapIconList.layoutManager = GridLayoutManager(ctx, 5)
        val iconCache = IconFactory(ctx)
        val iconList = ArrayList<IconFactory.MarkerIcon>()
        for (t in IconFactory.typesFor(cat)) {
            val icon = iconCache.getIcon(t)!!
            iconList.add(icon)
        }
        // Icon order matches the catalog order; a tap reports the icon's type, not its index in
        // this list.
        mapIconList.adapter = MapIconAdapter(ctx, iconList, this)

        dlgBuilder.setView(contentView)
        // Cancel has no listener, so its button only closes the dialog.
        dlgBuilder.setNegativeButton(android.R.string.cancel, null)
        return dlgBuilder.create()
    }

    /**
     * The activity is asked first and the target fragment second. If neither implements
     * ListChoiceListener, nothing is reported and the dialog stays open.
     */
    override fun onIconSelected(type: Int) {
        val activity = activity
        if (activity is ListChoiceDialogFragment.ListChoiceListener) {
            activity.onChoiceSelected(selectedAction, type, null)
            dialog?.dismiss()
            return
        }
        val targetFragment = this.targetFragment
        if (targetFragment is ListChoiceDialogFragment.ListChoiceListener) {
            targetFragment.onChoiceSelected(selectedAction, type, null)
            dialog?.dismiss()
            return
        }
    }

    companion object
}
