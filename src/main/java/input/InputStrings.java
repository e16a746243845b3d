/*
 * Aliases the app's valueNotPositive string resource id for the input package.
 */
package input;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class InputStrings {
    public static final int valueNotPositive = R.string.valueNotPositive;
}
