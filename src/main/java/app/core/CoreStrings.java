/*
 * Forwards two string ids from R, p_trk and unknown_file_format, keeping their resource names.
 */
package app.core;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class CoreStrings {
    public static final int p_trk = R.string.p_trk;
    public static final int unknown_file_format = R.string.unknown_file_format;
}
