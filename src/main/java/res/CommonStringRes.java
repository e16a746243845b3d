/*
 * Aliases the mapLayers, offline and waypoint string resource ids for the res package.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStringRes {
    public static final int mapLayers = R.string.mapLayers;
    public static final int offline = R.string.offline;
    public static final int waypoint = R.string.waypoint;
}
