/*
 * Gives the labeled field a value view that fits its text: a centered AdjustingTextView starting
 * at 32sp. Its setters reach that view through getValueView and do nothing when the value view is
 * of another kind.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import app.geo.Measurement;

/**
 * A data field whose value is a text that fits itself to the width; values may come with their unit.
 */
public class AdjustingValueView extends LabeledValueView {

    public AdjustingValueView(Context ctx, AttributeSet attrs, boolean hasBottomLeftView) {
        super(ctx, attrs, hasBottomLeftView);
    }

    @Override
    protected View createValueView(Context ctx, AttributeSet attrs) {
        AdjustingTextView tv = new AdjustingTextView(ctx);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        // The 32sp size, now converted to pixels, becomes the ceiling the fitting never exceeds.
        tv.setMaxTextSize(tv.getTextSize());
        tv.setGravity(Gravity.CENTER);
        // getValueColor already holds the theme's primary color here, because the base constructor
        // reads it before creating the value view.
        tv.setTextColor(getValueColor());
        return tv;
    }

    /** Shows the text as value. */
    public void setValue(CharSequence value) {
        View v = getValueView();
        if (v instanceof AdjustingTextView) {
            ((AdjustingTextView) v).setText(value);
        }
    }

    /** Shows the measurement's value and its unit in the unit view. */
    public void setValue(Measurement m) {
        setValue(m.getValue());
        if (getUnitView() != null) {
            getUnitView().setText(m.format(getContext(), Measurement.FormatStyle.NORMAL));
        }
    }

    /** Fits the value text size for values of about the given number of characters. */
    public void setTypicalValueViewTextLength(int length) {
        // For example, 5 makes values shorter than five characters fit as if they were padded with
        // zeros to five.
        View v = getValueView();
        if (v instanceof AdjustingTextView) {
            ((AdjustingTextView) v).setTypicalTextLength(length);
        }
    }

    /** Colors the value after a sensor accuracy: normal when high, orange when medium, red when low or unreliable. */
    public void setValueTextColorForAccuracy(int accuracy) {
        View v = getValueView();
        if (!(v instanceof AdjustingTextView)) return;
        int color;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                // High accuracy restores the theme's value color, undoing an earlier warning
                // color.
                color = getValueColor();
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                color = Color.rgb(255, 140, 0);
                break;
            // Every other status ends here, including LOW, UNRELIABLE and any unknown value.
            default:
                color = Color.RED;
                break;
        }
        ((AdjustingTextView) v).setTextColor(color);
    }
}
