/*
 * The plain text field: an adjusting value view with label and unit, and no bottom-left view.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A data field with a label, a unit and a text value.
 */
public class CLabel extends AdjustingValueView {

    public CLabel(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, false);
    }
}
