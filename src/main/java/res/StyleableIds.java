/*
 * Holds SpeedGaugeView's attribute array for obtainStyledAttributes and the positions of
 * ringColor, textColor and tickColor within it, for the TypedArray getters.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StyleableIds {
    public static final int[] SpeedGaugeView = R.styleable.SpeedGaugeView;
    public static final int SpeedGaugeView_ringColor = R.styleable.SpeedGaugeView_ringColor;
    public static final int SpeedGaugeView_textColor = R.styleable.SpeedGaugeView_textColor;
    public static final int SpeedGaugeView_tickColor = R.styleable.SpeedGaugeView_tickColor;
}
