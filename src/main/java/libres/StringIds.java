/*
 * Aliases four string resource ids, bearingLabel0 to bearingLabel3, for the libres package.
 */
package libres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringIds {
    /**
     * Field names match the R names exactly, one field per resource.
     */
    public static final int bearingLabel0 = R.string.bearingLabel0;
    public static final int bearingLabel1 = R.string.bearingLabel1;
    public static final int bearingLabel2 = R.string.bearingLabel2;
    public static final int bearingLabel3 = R.string.bearingLabel3;
}
