/*
 * Keeps an expanded flag for a vertical layout and flips it on every click anywhere on the layout.
 * A single listener hears each real change and is the one that shows or hides the content.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A vertical layout whose title row (a tap on it) expands and collapses the content a listener puts below it. */
class ExpandableTitledLinearLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    interface ExpandedStateListener {
        fun onExpandedStateChanged(expanded: Boolean)
    }

    /**
     * Only one listener is held at a time; setting a new one or null replaces the old one.
     */
    private var listener: ExpandedStateListener? = null

    var isExpanded = false
        private set

    init {
        orientation = VERTICAL
        setOnClickListener { setExpanded(!isExpanded) }
    }

    fun setExpandedStateChangedListener(l: ExpandedStateListener?) {
        listener = l
    }

    /** Sets the state; the listener hears only of a change. */
    fun setExpanded(expanded: Boolean) {
        if (expanded == isExpanded) return
        isExpanded = expanded
        listener?.onExpandedStateChanged(expanded)
    }
}
