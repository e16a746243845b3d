/*
 * Names the app's layout id for inflating from the common package.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class LayoutRes {
    public static final int multiline_value_view = R.layout.multiline_value_view;
}
