/*
 * Aliases eight layout resource ids under camelCase names for the view code to inflate.
 */
package layouts;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ViewLayoutIds {
    /**
     * Each alias copies the R.layout id of its snake_case layout file, so renaming or deleting
     * that file breaks compilation here.
     */
    public static final int ccompassView2 = R.layout.ccompass_view2;
    public static final int cdirectionView = R.layout.cdirection_view;
    public static final int cflatCompassView = R.layout.cflat_compass_view;
    public static final int clabel = R.layout.clabel;
    public static final int clabelWithBottomLeftText = R.layout.clabel_with_bottom_left_text;
    public static final int multilineClabel = R.layout.multiline_clabel;
    public static final int numericCompass = R.layout.numeric_compass;
    public static final int speedGauge = R.layout.speed_gauge;
}
