/*
 * Holds only the FILE_NOT_FOUND string id, equal to R.string.FILE_NOT_FOUND.
 */
package strings;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStrings {
    public static final int FILE_NOT_FOUND = R.string.FILE_NOT_FOUND;
}
