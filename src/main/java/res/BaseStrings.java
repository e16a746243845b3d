/*
 * Aliases two string ids; error is the same R.string.error id that CommonStrings also aliases.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BaseStrings {
    public static final int error = R.string.error;
    public static final int title_preview = R.string.title_preview;
}
