/*
 * Aliases three view ids for the res package, each equal to its R.id field.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class FontSizeViewIds {
    public static final int decreaseButton = R.id.decreaseButton;
    public static final int increaseButton = R.id.increaseButton;
    public static final int percentText = R.id.percentText;
}
