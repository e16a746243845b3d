/*
 * Holds only the positiveButton string id, equal to R.string.positiveButton.
 */
package shared;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ResStrings {
    public static final int positiveButton = R.string.positiveButton;
}
