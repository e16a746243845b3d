/*
 * Names one dimension resource id of the app for the common package.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonDimens {
    public static final int us_def_line_width = R.dimen.us_def_line_width;
}
