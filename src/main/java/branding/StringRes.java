/*
 * Re-exports the appName string resource id from R.
 */
package branding;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int appName = R.string.appName;
}
