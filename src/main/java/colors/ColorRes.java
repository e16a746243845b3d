/*
 * Re-exports three colour resource ids from R; each is an id to be resolved, not a colour value
 * itself.
 */
package colors;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ColorRes {
    public static final int contour = R.color.contour;
    public static final int contourHighlighted = R.color.contourHighlighted;
    public static final int primary = R.color.primary;
}
