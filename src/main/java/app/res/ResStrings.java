/*
 * Re-exports the route and track string resource ids from R under the same names.
 */
package app.res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ResStrings {
    public static final int route = R.string.route;
    public static final int track = R.string.track;
}
