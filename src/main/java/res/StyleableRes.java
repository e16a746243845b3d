/*
 * Holds the attribute arrays of three custom views for obtainStyledAttributes, with the positions
 * of each view's attributes within its array, for the TypedArray getters.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StyleableRes {
    public static final int[] SegmentsSeekbar = R.styleable.SegmentsSeekbar;
    public static final int[] SegmentsSeekbarTouchIndicatorView = R.styleable.SegmentsSeekbarTouchIndicatorView;
    public static final int SegmentsSeekbarTouchIndicatorView_hintText = R.styleable.SegmentsSeekbarTouchIndicatorView_hintText;
    public static final int SegmentsSeekbarTouchIndicatorView_viewLabel = R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabel;
    public static final int SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft = R.styleable.SegmentsSeekbarTouchIndicatorView_viewLabelPaddingLeft;
    /**
     * These five positions index the SegmentsSeekbar array, not
     * SegmentsSeekbarTouchIndicatorView's; the names merely sort after the indicator's constants.
     */
    public static final int SegmentsSeekbar_lowAndHighMode = R.styleable.SegmentsSeekbar_lowAndHighMode;
    public static final int SegmentsSeekbar_maxValue = R.styleable.SegmentsSeekbar_maxValue;
    public static final int SegmentsSeekbar_minValue = R.styleable.SegmentsSeekbar_minValue;
    public static final int SegmentsSeekbar_valueHigh = R.styleable.SegmentsSeekbar_valueHigh;
    public static final int SegmentsSeekbar_valueLow = R.styleable.SegmentsSeekbar_valueLow;
    public static final int[] TitledGroupView = R.styleable.TitledGroupView;
    /**
     * A TitledGroupView position used against another view's TypedArray reads whatever attribute
     * sits there, so each index goes only with the array of its own prefix.
     */
    public static final int TitledGroupView_clickToToggle = R.styleable.TitledGroupView_clickToToggle;
    public static final int TitledGroupView_contentLayout = R.styleable.TitledGroupView_contentLayout;
    public static final int TitledGroupView_title = R.styleable.TitledGroupView_title;
    public static final int TitledGroupView_titleBackgroundColor = R.styleable.TitledGroupView_titleBackgroundColor;
}
