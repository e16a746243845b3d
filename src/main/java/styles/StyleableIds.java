/*
 * Holds HeadingDial's attribute array for obtainStyledAttributes and the position of tickColor
 * within it, for the TypedArray getters.
 */
package styles;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StyleableIds {
    public static final int[] HeadingDial = R.styleable.HeadingDial;
    public static final int HeadingDial_tickColor = R.styleable.HeadingDial_tickColor;
}
