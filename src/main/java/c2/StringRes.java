/*
 * Re-exports the value_out_of_range string resource id from R.
 */
package c2;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int value_out_of_range = R.string.value_out_of_range;
}
