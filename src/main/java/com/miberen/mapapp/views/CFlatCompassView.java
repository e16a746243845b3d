/*
 * Plugs the flat compass scale into the labeled field as its value view, without a bottom-left
 * view or the layout's attributes.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A data field whose value is a {@link CompassView2} (the flat compass scale).
 */
public class CFlatCompassView extends LabeledValueView {

    public CFlatCompassView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, false);
    }

    @Override
    protected View createValueView(Context ctx, AttributeSet attrs) {
        return new CompassView2(ctx, null);
    }
}
