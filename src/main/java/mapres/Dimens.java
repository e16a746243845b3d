/*
 * Aliases the labelTextSize dimension resource id for the mapres package.
 */
package mapres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Dimens {
    public static final int labelTextSize = R.dimen.labelTextSize;
}
