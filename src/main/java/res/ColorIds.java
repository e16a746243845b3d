/*
 * Aliases the highlight and normal color resource ids for the res package.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ColorIds {
    public static final int highlight = R.color.highlight;
    public static final int normal = R.color.normal;
}
