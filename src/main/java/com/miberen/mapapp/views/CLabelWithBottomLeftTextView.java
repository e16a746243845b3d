/*
 * The same text field with the bottom-left view enabled; the base class fills that corner with a
 * small single-line text.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A data field with a label, a unit, a text value and a small text at the bottom left (e.g. the location provider).
 */
public class CLabelWithBottomLeftTextView extends AdjustingValueView {

    public CLabelWithBottomLeftTextView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, true);
    }
}
