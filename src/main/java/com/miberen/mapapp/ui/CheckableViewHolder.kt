package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A generic checkable RecyclerView.ViewHolder as base for more concrete implementations.
 */
abstract class CheckableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var checked = false

    fun setChecked(value: Boolean) {
        // The subclass callback runs before the field updates, and it runs even when the value is
        // unchanged.
        onCheckedChanged(value)
        checked = value
    }

    protected abstract fun onCheckedChanged(checked: Boolean)
}
