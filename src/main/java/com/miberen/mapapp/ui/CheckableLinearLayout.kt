/*
 * Gives a LinearLayout the Checkable contract. setChecked stores the flag, refreshes the drawable
 * state so selectors can pick up state_checked through onCreateDrawableState, and then notifies
 * the listener. toggle goes through setChecked.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout

/** A list row (a LinearLayout) that keeps a checked state and tells its listener when the state changes. */
class CheckableLinearLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    LinearLayout(ctx, attrs), Checkable {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(checked: Boolean)
    }

    private var checked = false

    var onCheckedChangeListener: OnCheckedChangeListener? = null

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        // Setting the same value returns early, so the listener fires only on a real change.
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
        onCheckedChangeListener?.onCheckedChanged(checked)
    }

    override fun toggle() {
        setChecked(!checked)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so state_checked can be merged into the array without
        // overflowing it.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }
}
