/*
 * A one-method contract that lets a view copy the shown state of another view.
 */
package com.miberen.mapapp.views

import android.view.View

/**
 * A view that can take over the shown state of another view of its kind, e.g. for an enlarged copy in a popup.
 */
interface ClonableView {
    fun copyFrom(other: View)
}
