/*
 * Aliases the marker_fill_background color resource id for the mapresources package.
 */
package mapresources;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Colors {
    public static final int marker_fill_background = R.color.marker_fill_background;
}
