/*
 * Aliases the nordic_layers string resource id for the nordic package.
 */
package nordic;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class NordicStrings {
    public static final int nordic_layers = R.string.nordic_layers;
}
