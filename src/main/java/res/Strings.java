/*
 * Holds four string ids, each equal to the R.string field of the same name and resolved for the
 * current locale by getString.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Strings {
    public static final int confirm = R.string.confirm;
    public static final int noCacheRoots = R.string.noCacheRoots;
    public static final int saveLayerFailed = R.string.saveLayerFailed;
    public static final int unnamedItem = R.string.unnamedItem;
}
