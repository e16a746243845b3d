/*
 * Forwards the downloads folder name and the guided navigation off summary string ids from R under
 * camel-case names.
 */
package app.common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int downloadsFolderName = R.string.downloadsFolderName;
    public static final int guidedNavigationOffSummary = R.string.guidedNavigationOffSummary;
}
