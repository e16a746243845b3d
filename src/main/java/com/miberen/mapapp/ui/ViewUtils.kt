package com.miberen.mapapp.ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ViewFlipper

/**
 * The setter is called only when the value differs, so an unchanged value triggers no view update.
 */
fun ViewFlipper.setDisplayedChildIfChanged(whichFlipped: Int) {
    if (displayedChild != whichFlipped)
        displayedChild = whichFlipped
}

fun View.setVisibilityIfChanged(visibility: Int) {
    if (this.visibility != visibility)
        this.visibility = visibility
}

/**
 * Resolves the given attribute from the theme and returns the data of the resolved value.
 */
fun Context.resolveThemeAttribute(attrRes: Int, typedValue: TypedValue = TypedValue(), resolveRefs: Boolean = true): Int {
    theme.resolveAttribute(attrRes, typedValue, resolveRefs)
    return typedValue.data
}
