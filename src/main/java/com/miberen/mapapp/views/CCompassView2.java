/*
 * Plugs the heading dial into the labeled field as its value view, with no bottom-left view; the
 * dial gets none of the layout's attributes.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A data field whose value is a {@link HeadingDialView} (the compass dial).
 */
public class CCompassView2 extends LabeledValueView {

    public CCompassView2(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, false);
    }

    @Override
    protected View createValueView(Context ctx, AttributeSet attrs) {
        return new HeadingDialView(ctx, null);
    }
}
