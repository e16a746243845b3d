/*
 * Aliases three styleable attribute sets and their attribute indices for custom views that read
 * XML attributes.
 */
package libres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StyleableIds {
    /**
     * An int[] field is the attribute set passed to obtainStyledAttributes, and each int after it
     * is an index into the TypedArray that call returns. An index is valid only with the array of
     * its own set, so BearingLabels_mainColor goes with BearingLabels.
     */
    public static final int[] BearingLabels = R.styleable.BearingLabels;
    public static final int BearingLabels_mainColor = R.styleable.BearingLabels_mainColor;
    public static final int BearingLabels_secondaryColor = R.styleable.BearingLabels_secondaryColor;
    public static final int[] CompassView = R.styleable.CompassView;
    public static final int CompassView_background = R.styleable.CompassView_background;
    public static final int CompassView_darkColor = R.styleable.CompassView_darkColor;
    public static final int CompassView_lightColor = R.styleable.CompassView_lightColor;
    public static final int[] TextStyle = R.styleable.TextStyle;
    public static final int TextStyle_secondaryColorOverride = R.styleable.TextStyle_secondaryColorOverride;
    public static final int TextStyle_textSize = R.styleable.TextStyle_textSize;
}
