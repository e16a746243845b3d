/*
 * Names two drawable resource ids of the app for the common package.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class DrawableRes {
    public static final int ic_compass = R.drawable.ic_compass;
    public static final int ic_gps = R.drawable.ic_gps;
}
