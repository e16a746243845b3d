/*
 * Names string resource ids for the core package; app_name is a resource separate from appName in
 * common.
 */
package core;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CoreStrings {
    public static final int app_name = R.string.app_name;
    public static final int err_wrong_coord_fmt = R.string.err_wrong_coord_fmt;
    public static final int system_check = R.string.system_check;
}
