/*
 * Re-exports the map_background drawable id from R as mapBackground.
 */
package appres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class DrawableRes {
    public static final int mapBackground = R.drawable.map_background;
}
