/*
 * Aliases seventeen view ids under their R.id names. View ids are shared across every layout of
 * the app, so one constant finds the view with that id in whichever inflated layout holds it.
 * findViewById returns null where the layout has no such view.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class IdRes {
    public static final int arrow = R.id.arrow;
    public static final int bgScrim = R.id.bgScrim;
    public static final int container = R.id.container;
    public static final int contentStub = R.id.contentStub;
    public static final int hintText = R.id.hintText;
    public static final int icon = R.id.icon;
    public static final int itemIcon = R.id.itemIcon;
    public static final int itemLabel = R.id.itemLabel;
    public static final int pathText = R.id.pathText;
    public static final int progressBar = R.id.progressBar;
    public static final int progressBarHorizontal = R.id.progressBarHorizontal;
    public static final int recyclerView = R.id.recyclerView;
    public static final int title = R.id.title;
    public static final int titleContainer = R.id.titleContainer;
    public static final int tvLabel = R.id.tvLabel;
    public static final int tvMessage = R.id.tvMessage;
    public static final int tvValue = R.id.tvValue;
}
