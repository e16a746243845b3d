/*
 * Names plural resource ids for the common package; Resources.getQuantityString picks the form for
 * a count.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class PluralIds {
    public static final int paths = R.plurals.paths;
    public static final int polygons = R.plurals.polygons;
}
