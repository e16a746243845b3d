/*
 * Aliases nine boolean resource ids, read with Resources.getBoolean. Their values can differ by
 * configuration qualifier, so they must be read from a current Context, and isTablet and is_tablet
 * are separate resources.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BoolRes {
    public static final int a = R.bool.a;
    public static final int isTablet = R.bool.isTablet;
    public static final int is_landscape_orientation = R.bool.is_landscape_orientation;
    public static final int is_tablet = R.bool.is_tablet;
    public static final int landscape = R.bool.landscape;
    public static final int largeScreen = R.bool.largeScreen;
    public static final int two_pane = R.bool.two_pane;
    public static final int useGridLayout = R.bool.useGridLayout;
    public static final int verticalLayout = R.bool.verticalLayout;
}
