package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.dialog2.ExpandableListViewDialogFragment as GroupDialog
import res.BoolRes
import res.ColorRes
import app.geo.DialogHelper
import app.geo.ScreenUtils

object TripMasterPrefs {

    /**
     * Number of spans for inflating grid layouts depending on screen size and orientation.
     *
     * @param ctx The context.
     * @return A pair of span counts.
     */
    fun getGridSpans(ctx: Context): Pair<Int, Int> {
        val res = ctx.resources

        // Portrait and large-screen flags come from resource booleans, so they follow the resource
        // qualifiers.
        val isPortrait = res.getBoolean(BoolRes.a)
        val isLargeScreen = res.getBoolean(BoolResources.g)
        // A minimum screen size of 320 or less counts as a small screen.
        val isSmallScreen = ScreenUtils.getMinScreenSize(ctx) <= 320f

        return if (isLargeScreen) {
            // Large screens return (5, 3) in portrait and (3, 5) in landscape. The two values swap
            // between orientations.
            Pair(if (isPortrait) 5 else 3, if (isPortrait) 3 else 5)
        } else if (isSmallScreen) {
            // Small screens: only the landscape second value, 4, differs from the default branch's
            // 5.
            Pair(if (isPortrait) 3 else 2, if (isPortrait) 3 else 4)
        } else {
            Pair(if (isPortrait) 3 else 2, if (isPortrait) 3 else 5)
        }
    }

    /**
     * The global group-dialog that can be shown in the TripMaster part.
     *
     * @param fa The FragmentActivity showing the dialog.
     * @param dController The ViewFieldsManager instance.
     * @param fieldId The ID of the field, which group to update i.e. switch to.
     * @param actionId The action id passed to the dialog.
     * @param withGroup0 Should the group 0 get its own background color?
     */
    fun showGroupDialog(
        fa: FragmentActivity,
        dController: TripMasterController,
        fieldId: Int,
        actionId: Int,
        withGroup0: Boolean = false
    ) {
        val fieldGroups = dController.getFieldGroups(fa, true)
        val dialog = GroupDialog()
        val b = Bundle()
        // The dialog title is formatted with the label of the field being replaced.
        b.putString("title", fa.getString(StringRes.C4, TripMasterController.labelFor(fa, fieldId)))
        b.putInt("action", actionId)
        if (withGroup0) {
            // The key is spelled "grp0_bg_colot"; the dialog must read exactly this key.
            b.putInt("grp0_bg_colot", ContextCompat.getColor(fa.applicationContext, ColorRes.c))
        }

        val returnData = Intent()
        returnData.putExtra("used_field", fieldId)
        // The dialog hands this Intent back, carrying the id of the field the user selected.
        b.putParcelable("returnData", returnData)

        val groupData = GroupDialog.GroupData()
        fieldGroups.forEach { fg ->
            val tmFields = fg.getTmFields()
            val labelItems = ArrayList<String>(tmFields.size)
            val actionItems = ArrayList<GroupDialog.Item>(tmFields.size)
            // Labels and actions are filled in parallel, so index i in both lists refers to the
            // same field.
            for ((idx, item) in tmFields.withIndex()) {
                labelItems.add(idx, item.getLabel())
                actionItems.add(idx, GroupDialog.IntItem(item.getFieldId()))
            }
            groupData.addGroup(fg.getName(), labelItems, actionItems)
        }

        b.putParcelable("groups", groupData)

        dialog.arguments = b
        DialogHelper.showDialogIfAlive(fa, dialog)
    }
}
