/*
 * Plugs a circular progress ring into the labeled field as its value view, with no bottom-left
 * view; the ring is built without the layout's attributes.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A data field whose value is a {@link CircularProgressView}.
 */
public class CCirculaProgressView extends LabeledValueView {

    public CCirculaProgressView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, false);
    }

    @Override
    protected View createValueView(Context ctx, AttributeSet attrs) {
        return new CircularProgressView(ctx, null);
    }
}
