/*
 * Re-exports six string resource ids from R so that code in other packages can use them; each
 * constant equals its R.string entry and can be passed to getString.
 */
package base;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BaseStrings {
    public static final int allow_notifications = R.string.allow_notifications;
    public static final int error = R.string.error;
    public static final int importing = R.string.importing;
    public static final int load_error = R.string.load_error;
    public static final int not_supported = R.string.not_supported;
    public static final int please_wait = R.string.please_wait;
}
