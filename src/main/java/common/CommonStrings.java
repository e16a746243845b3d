/*
 * Names the app's string resource ids for the common package. Each field holds the id of the
 * same-named entry in R, never the text, so code passes it to getString.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CommonStrings {
    /**
     * appName here and in common.StringRes hold the same id, while CoreStrings.app_name names
     * another resource.
     */
    public static final int appName = R.string.appName;
    public static final int btOn = R.string.btOn;
    public static final int coord_not_available = R.string.coord_not_available;
    public static final int description = R.string.description;
    public static final int error_generic = R.string.error_generic;
    public static final int multi_polygon = R.string.multi_polygon;
    public static final int name = R.string.name;
    public static final int noName = R.string.noName;
    public static final int not_available = R.string.not_available;
    public static final int playPause = R.string.playPause;
    public static final int powerUsageSettings = R.string.powerUsageSettings;
    public static final int status_idle = R.string.status_idle;
    public static final int trackFileName = R.string.trackFileName;
    public static final int version = R.string.version;
}
