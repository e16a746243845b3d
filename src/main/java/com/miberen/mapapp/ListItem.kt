/*
 * Gives list entries a common base; only ViewItem adds members: a settable activity and the view
 * factory each entry implements.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity

/** An entry of a list of items. */
abstract class ListItem {

    /** An entry that makes its own view; [activity] is the screen that shows it, where one is set. */
    abstract class ViewItem : ListItem() {

        var activity: FragmentActivity? = null

        /**
         * parent may be null.
         */
        abstract fun createView(ctx: Context, infl: LayoutInflater, parent: ViewGroup?): View
    }
}
