package common;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int T = R.string.T;
    public static final int altitude = R.string.altitude;
    public static final int appName = R.string.appName;
    public static final int distance_format = R.string.distance_format;
    public static final int h0 = R.string.h0;
    public static final int i = R.string.i;
    public static final int ok = R.string.ok;
    public static final int shareSubject = R.string.shareSubject;
}
