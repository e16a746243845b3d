/*
 * Builds all children in the constructor. It reads the theme's primary and secondary text colors,
 * then adds the label, unit, value and optional bottom-left views, tied together by generated ids
 * and RelativeLayout rules. Subclasses supply the value view and may replace the bottom-left view
 * through factory methods the constructor calls, so those methods run before any subclass field is
 * initialized. copyFrom mirrors another field's texts, colors and icon.
 */
package com.miberen.mapapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A data field: a small label at the top left, an optional unit at the top right, the value view in the middle
 * and an optional icon or text at the bottom left.
 */
public abstract class LabeledValueView extends RelativeLayout implements ClonableView {

    private final TextView labelView;
    private final TextView unitView;
    private final View valueView;
    private final View bottomLeftIconView;
    private final int valueColor;
    private final int labelTextColor;

    public LabeledValueView(Context ctx, AttributeSet attrs, boolean hasBottomLeftView) {
        super(ctx, attrs);
        TypedArray ta = ctx.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // Falls back to opaque black and grey when the theme does not define the attribute.
        valueColor = ta.getColor(0, 0xff000000);
        labelTextColor = ta.getColor(1, 0xff666666);
        // Recycled at once; the colors are already copied into fields.
        ta.recycle();

        int pad = dp(4);
        setPadding(pad, pad, pad, pad);

        labelView = new TextView(ctx);
        // Generated ids let the RelativeLayout rules below refer to these views.
        labelView.setId(View.generateViewId());
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelView.setTextColor(labelTextColor);
        labelView.setSingleLine(true);
        // the layout names the field's label by android:text
        int labelRes = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (labelRes != 0) labelView.setText(labelRes);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_START);
        addView(labelView, lp);

        unitView = new TextView(ctx);
        unitView.setId(View.generateViewId());
        unitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        unitView.setTextColor(labelTextColor);
        unitView.setSingleLine(true);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_END);
        addView(unitView, lp);

        // Called from this constructor, so an override runs before its own class's fields exist
        // and may use only its parameters and base class state such as the colors above.
        valueView = createValueView(ctx, attrs);
        valueView.setId(View.generateViewId());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The value spans the full width directly below the label row.
        lp.addRule(BELOW, labelView.getId());
        addView(valueView, lp);

        if (hasBottomLeftView) {
            bottomLeftIconView = createBottomLeftIconView(ctx, attrs, 0);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Placed under the value view at the left edge.
            lp.addRule(BELOW, valueView.getId());
            lp.addRule(ALIGN_PARENT_START);
            addView(bottomLeftIconView, lp);
        } else {
            // Stays null when not requested; getBottomLeftIconView then returns null and copyFrom
            // skips that corner.
            bottomLeftIconView = null;
        }
    }

    /** Creates the view that shows the value. */
    protected abstract View createValueView(Context ctx, AttributeSet attrs);

    /** Creates the bottom-left view; a small text unless a subclass gives an icon. */
    protected View createBottomLeftIconView(Context ctx, AttributeSet attrs, int defStyle) {
        TextView tv = new TextView(ctx, null, defStyle);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tv.setTextColor(labelTextColor);
        tv.setSingleLine(true);
        return tv;
    }

    /** Creates a small square icon view for the bottom-left corner. */
    protected ImageView createIconView(Context ctx, AttributeSet attrs, int defStyle) {
        ImageView iv = new ImageView(ctx, null, defStyle);
        int size = dp(16);
        iv.setLayoutParams(new LayoutParams(size, size));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    public TextView getLabelView() {
        return labelView;
    }

    public TextView getUnitView() {
        return unitView;
    }

    public View getValueView() {
        return valueView;
    }

    public View getBottomLeftIconView() {
        return bottomLeftIconView;
    }

    public int getValueColor() {
        return valueColor;
    }

    public int getLabelTextColor() {
        return labelTextColor;
    }

    @Override
    public void copyFrom(View other) {
        if (!(other instanceof LabeledValueView)) return;
        LabeledValueView o = (LabeledValueView) other;
        // Only another labeled field is copied; its label and unit texts always come across.
        labelView.setText(o.labelView.getText());
        unitView.setText(o.unitView.getText());
        // A text value copies both text and current color, so a warning color on the source also
        // shows on the copy. Other value views copy through ClonableView when they support it.
        if (valueView instanceof TextView && o.valueView instanceof TextView) {
            ((TextView) valueView).setText(((TextView) o.valueView).getText());
            ((TextView) valueView).setTextColor(((TextView) o.valueView).getCurrentTextColor());
        } else if (valueView instanceof ClonableView) {
            ((ClonableView) valueView).copyFrom(o.valueView);
        }
        // Bottom-left views copy only when both are texts or both are images; mismatched or absent
        // ones stay as they are.
        if (bottomLeftIconView instanceof TextView && o.bottomLeftIconView instanceof TextView) {
            ((TextView) bottomLeftIconView).setText(((TextView) o.bottomLeftIconView).getText());
        } else if (bottomLeftIconView instanceof ImageView && o.bottomLeftIconView instanceof ImageView) {
            Drawable d = ((ImageView) o.bottomLeftIconView).getDrawable();
            ((ImageView) bottomLeftIconView).setImageDrawable(d);
        }
    }

    private int dp(int v) {
        // Truncates toward zero: 4dp at density 2.625 is 10.5 and becomes 10 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
