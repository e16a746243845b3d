/*
 * Aliases four view ids with snake_case names. View ids are app-wide, so each one works with any
 * layout that declares it.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class DialogViewIds {
    public static final int pb_progress = R.id.pb_progress;
    public static final int tv_progress0 = R.id.tv_progress0;
    public static final int tv_progress1 = R.id.tv_progress1;
    public static final int tv_progress_msg = R.id.tv_progress_msg;
}
