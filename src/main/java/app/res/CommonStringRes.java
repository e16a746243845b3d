/*
 * Re-exports four string resource ids from the generated R class; each field holds the same int id
 * as its R.string entry.
 */
package app.res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStringRes {
    public static final int next = R.string.next;
    public static final int no_route = R.string.no_route;
    public static final int route = R.string.route;
    public static final int waypoint = R.string.waypoint;
}
