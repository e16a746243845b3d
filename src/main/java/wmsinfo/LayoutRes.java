/*
 * Copies the caps info dialog's layout id from the generated R class into a constant of this
 * package.
 */
package wmsinfo;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class LayoutRes {
    public static final int dialog_caps_info = R.layout.dialog_caps_info;
}
