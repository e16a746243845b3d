/*
 * Re-exports the task_running string resource id from R unchanged.
 */
package base;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BaseStringRes {
    public static final int task_running = R.string.task_running;
}
