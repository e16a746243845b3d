package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The label in front of an identifier shown in a list row (e.g. the "Id" before a WMS layer's name).
 */
class IdLabelView(
        ctx: Context,
        attr: AttributeSet?,
) : AppCompatTextView(ctx, attr)
