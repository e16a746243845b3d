/*
 * Builds and shows route dialogs. createRouteDialog packs a route's id, label and summary into the
 * argument Bundle of a multi-text entry dialog. showRouteDialog makes the calling fragment that
 * dialog's target, with the action as request code, before showing it. The export helpers pass
 * route ids to an item dialog, and createButton inflates a labelled button without attaching it.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import common.CommonStrings
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.DbItemsFragment as ExportDialogFragment
import geo2.RouteInfo
import routing.RouteType
import routing.RoutingLayouts
import app.geo.DialogHelper

object RouteDialogs {

    /**
     * The action is stored in the Bundle, and showRouteDialog also reuses it as the request code.
     */
    fun createRouteDialog(
        ctx: Context,
        routeInfo: RouteInfo,
        action: Int,
        focused: Int = 0
    ): DialogFragment {
        val retRouteDialog = EnterMultiTextDialogFragment()
        val retArgs = Bundle().apply {
            putInt("action", action)
            putString("title", ctx.getString(R.string.edit_route))
            putStringArray(
                "text.hints",
                arrayOf(
                    ctx.getString(CommonStrings.name),
                    ctx.getString(CommonStrings.description)
                )
            )
            // Suggestions line up with the hints by index: the label pairs with the name hint and
            // the summary with the description hint.
            putStringArray("text.sugs", arrayOf(routeInfo.label, routeInfo.summary))

            // Zero means no focus request, so the key is left out instead of being stored as 0.
            if (focused != 0) {
                putInt("focused", focused)
            }
            putLong("ret.itemId", routeInfo.id)
        }
        retRouteDialog.arguments = retArgs
        return retRouteDialog
    }

    fun createButton(ctx: Context, label: String, group: ViewGroup): Button {
        // attachToRoot is false, so the caller must add the returned button to the group itself.
        val button = LayoutInflater.from(ctx).inflate(RoutingLayouts.button, group, false) as Button
        button.text = label
        button.contentDescription = label
        return button
    }

    fun createRouteTypeButton(ctx: Context, routeType: RouteType, group: ViewGroup): Button {
        val button =
            LayoutInflater.from(ctx).inflate(RoutingLayouts.routeTypeButton, group, false) as Button
        throw NullPointerException()
    }

    /**
     * Takes any number of ids and sets export_only; showExportDialogForItem differs by taking a
     * single id and leaving that flag unset.
     */
    fun showExportDialog(activity: FragmentActivity, vararg routeIDs: Long) {
        val exportDialog = ExportDialogFragment()
        val exportArgs = Bundle().apply {
            putBoolean("export_only", true)
            putInt("dbItemType", 3)
            putLongArray("dbItemIDs", routeIDs)
        }
        exportDialog.arguments = exportArgs
        DialogHelper.showDialogIfAlive(activity, exportDialog)
    }

    fun showExportDialogForItem(activity: FragmentActivity, routeId: Long) {
        val exportDialog = ExportDialogFragment()
        val exportArgs = Bundle().apply {
            putInt("dbItemType", 3)
            putLongArray("dbItemIDs", longArrayOf(routeId))
        }
        exportDialog.arguments = exportArgs
        DialogHelper.showDialogIfAlive(activity, exportDialog)
    }

    fun showRouteDialog(
        fragment: androidx.fragment.app.Fragment,
        routeInfo: RouteInfo,
        action: Int,
        focused: Int = 0
    ) {
        val ctx = fragment.requireContext()
        val createRouteDialog = RouteDialogs.createRouteDialog(ctx, routeInfo, action, focused)
        // The action doubles as the request code, so the target fragment can tell results from
        // different actions apart.
        createRouteDialog.setTargetFragment(fragment, action)

        DialogHelper.showInParent(fragment, createRouteDialog)
    }
}
