/*
 * Names one string resource id of the app for the common package.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStringRes {
    public static final int trackRouteName = R.string.trackRouteName;
}
