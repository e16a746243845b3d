/*
 * Holds one string id, equal to R.string.permission_foreground_service, for getString lookups.
 */
package sharedres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ResStrings {
    public static final int permission_foreground_service = R.string.permission_foreground_service;
}
