/*
 * Re-exports the progress_remain colour resource id from R unchanged.
 */
package base;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ColorRes {
    public static final int progress_remain = R.color.progress_remain;
}
