/*
 * Aliases the heading_indicator drawable resource id under a camelCase name.
 */
package mapres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Drawables {
    public static final int headingIndicator = R.drawable.heading_indicator;
}
