/*
 * Its single field holds the same id as R.string.T.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringIds {
    public static final int T = R.string.T;
}
