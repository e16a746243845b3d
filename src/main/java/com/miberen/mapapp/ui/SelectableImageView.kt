/*
 * Adds a checked flag to an image view. setChecked refreshes the drawable state only on a real
 * change, and onCreateDrawableState appends state_checked so selector drawables react to it.
 * toggle goes through the property setter.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

/** An image view with a checked state, shown through the drawable state (state_checked) of its image and background. */
class SelectableImageView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(ctx, attrs, defStyleAttr), Checkable {

    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        if (this.checked != checked) {
            this.checked = checked
            refreshDrawableState()
        }
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The extra slot leaves room for the merged state_checked entry.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) {
            mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        }
        return state
    }
}
