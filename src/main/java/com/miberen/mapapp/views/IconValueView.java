/*
 * A text field whose optional bottom-left view is a small image instead of text, chosen by
 * overriding the base class factory.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A data field with a text value and, when asked for, an icon at the bottom left.
 */
public class IconValueView extends AdjustingValueView {

    public IconValueView(Context ctx, AttributeSet attrs, boolean hasIcon) {
        super(ctx, attrs, hasIcon);
    }

    @Override
    protected View createBottomLeftIconView(Context ctx, AttributeSet attrs, int defStyle) {
        return createIconView(ctx, attrs, defStyle);
    }
}
