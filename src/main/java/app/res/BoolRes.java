/*
 * Copies two boolean resource ids out of R, so other packages can refer to them through this
 * class.
 */
package app.res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BoolRes {
    public static final int forceShowAsAction = R.bool.forceShowAsAction;
    public static final int isTablet = R.bool.isTablet;
}
