/*
 * Holds four string ids, each the same int as the R.string field of its name.
 */
package s;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStrings {
    public static final int error = R.string.error;
    public static final int network_unavailable = R.string.network_unavailable;
    public static final int ok = R.string.ok;
    public static final int please_wait = R.string.please_wait;
}
