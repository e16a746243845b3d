/*
 * Plugs the target direction view into the labeled field as its value view, without a bottom-left
 * view or the layout's attributes.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A data field whose value is a {@link DirectionView} (the direction to the target).
 */
public class CDirectionView extends LabeledValueView {

    public CDirectionView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, false);
    }

    @Override
    protected View createValueView(Context ctx, AttributeSet attrs) {
        return new DirectionView(ctx, null);
    }
}
