/*
 * Names string resource ids for code that imports common.StringRes. generalres.StringRes shares
 * this simple name, so imports decide which one a file sees. Each field copies the id of the
 * same-named resource in R, and the text itself comes from getString.
 */
package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int T = R.string.T;
    public static final int altitude = R.string.altitude;
    public static final int appName = R.string.appName;
    public static final int bingAerial = R.string.bingAerial;
    public static final int bingRoad = R.string.bingRoad;
    public static final int distance_format = R.string.distance_format;
    public static final int earthAtNight = R.string.earthAtNight;
    public static final int esriSatellite = R.string.esriSatellite;
    public static final int esriStreet = R.string.esriStreet;
    public static final int esriTopo = R.string.esriTopo;
    public static final int h0 = R.string.h0;
    public static final int i = R.string.i;
    public static final int noDataLoaded = R.string.noDataLoaded;
    public static final int ok = R.string.ok;
    public static final int shareSubject = R.string.shareSubject;
}
