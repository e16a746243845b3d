/*
 * Forwards a single string id, gpx_creator, from R under the same name.
 */
package app.common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStrings {
    public static final int gpx_creator = R.string.gpx_creator;
}
