/*
 * Holds the from-to format string's id, filled with start and end names.
 */
package routenames;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class RouteNameRes {
    public static final int route_from_to = R.string.route_from_to;
}
