/*
 * Aliases the compass_background drawable resource id for the libres package.
 */
package libres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class DrawableRes {
    public static final int compassBackground = R.drawable.compass_background;
}
