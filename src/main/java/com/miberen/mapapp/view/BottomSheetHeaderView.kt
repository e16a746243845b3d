/*
 * A plain text view whose headerText property reads and writes the view's own text, so setting
 * either one changes what the header shows.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The header line of a bottom sheet: shows [headerText] (e.g. the number of layers the sheet lists).
 */
class BottomSheetHeaderView(
        ctx: Context,
        attr: AttributeSet?,
) : AppCompatTextView(ctx, attr) {

    /** The text the header shows. */
    var headerText: CharSequence?
        get() = text
        set(value) {
            text = value
        }
}
