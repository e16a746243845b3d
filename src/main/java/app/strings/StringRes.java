/*
 * Re-exports the proj_settings string resource id from R for other packages.
 */
package app.strings;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int proj_settings = R.string.proj_settings;
}
