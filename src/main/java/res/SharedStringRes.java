/*
 * Holds only the waypoint string id, the same int as R.string.waypoint.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class SharedStringRes {
    public static final int waypoint = R.string.waypoint;
}
