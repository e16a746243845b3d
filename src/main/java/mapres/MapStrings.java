/*
 * Aliases the graticuleLabel string resource id for the mapres package.
 */
package mapres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class MapStrings {
    public static final int graticuleLabel = R.string.graticuleLabel;
}
