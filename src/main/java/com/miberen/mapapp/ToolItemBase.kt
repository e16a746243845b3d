/*
 * Base for tool overlays: subclasses supply a default action and numbered actions, and the title
 * is one of two shared strings, chosen by whether isLicensed holds for the context.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import shared.R as SharedR

/**
 * Base for tool items whose title depends on the license state.
 */
abstract class ToolItemBase protected constructor(
    nameResId: Int,
    imageResId: Int,
    sortOrder: Int

) : MapOverlay(
    nameResId,
    imageResId, sortOrder
) {

    abstract fun performDefaultAction(activity: FragmentActivity)

    abstract fun performAction(activity: FragmentActivity, action: Int)

    open fun getTitle(ctx: Context): String {
        return ctx.getString(if (isLicensed(ctx)) SharedR.string.tool_licensed else SharedR.string.pro_feature)
    }
}
