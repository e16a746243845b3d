/*
 * Aliases ten string resource ids under their R names. error here is the same id as
 * BaseStrings.error, so both constants name one string, and editing that string changes both uses.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStrings {
    public static final int b0 = R.string.b0;
    public static final int caption = R.string.caption;
    public static final int error = R.string.error;
    public static final int loading = R.string.loading;
    public static final int no_active_stops_found = R.string.no_active_stops_found;
    public static final int no_network = R.string.no_network;
    public static final int service_info = R.string.service_info;
    public static final int x = R.string.x;
    public static final int y0 = R.string.y0;
    public static final int z = R.string.z;
}
