/*
 * Holds the attribute sets of four custom views. Each int[] lists the attributes a view passes to
 * obtainStyledAttributes, and each Name_attr int is that attribute's position in the array, used
 * with the TypedArray getters.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Styleable {
    public static final int[] InlineLabelAndValueView = R.styleable.InlineLabelAndValueView;
    public static final int InlineLabelAndValueView_gap = R.styleable.InlineLabelAndValueView_gap;
    public static final int InlineLabelAndValueView_label = R.styleable.InlineLabelAndValueView_label;
    public static final int InlineLabelAndValueView_labelStyle = R.styleable.InlineLabelAndValueView_labelStyle;
    public static final int InlineLabelAndValueView_reversed = R.styleable.InlineLabelAndValueView_reversed;
    public static final int InlineLabelAndValueView_valueStyle = R.styleable.InlineLabelAndValueView_valueStyle;
    public static final int[] LabelAndValueView = R.styleable.LabelAndValueView;
    /**
     * The indexes are positions, not attribute ids: LabelAndValueView_label read from a TypedArray
     * obtained with InlineLabelAndValueView returns whatever attribute sits at that position, so
     * array and index must share a prefix.
     */
    public static final int LabelAndValueView_label = R.styleable.LabelAndValueView_label;
    public static final int LabelAndValueView_labelStyle = R.styleable.LabelAndValueView_labelStyle;
    public static final int LabelAndValueView_padding = R.styleable.LabelAndValueView_padding;
    public static final int LabelAndValueView_valueStyle = R.styleable.LabelAndValueView_valueStyle;
    public static final int[] LabeledDivider = R.styleable.LabeledDivider;
    public static final int LabeledDivider_label = R.styleable.LabeledDivider_label;
    public static final int[] LabeledLinearLayout = R.styleable.LabeledLinearLayout;
    public static final int LabeledLinearLayout_label = R.styleable.LabeledLinearLayout_label;
}
