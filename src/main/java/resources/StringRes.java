/*
 * Holds three string ids, each equal to the R.string field of the same name and resolved by
 * getString.
 */
package resources;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int emailLocalPart = R.string.emailLocalPart;
    public static final int nominatimSourceName = R.string.nominatimSourceName;
    public static final int relativePositionTitle = R.string.relativePositionTitle;
}
