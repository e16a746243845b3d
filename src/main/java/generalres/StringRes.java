package generalres;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int export_dir_base = R.string.export_dir_base;
    public static final int permission_foreground_location = R.string.permission_foreground_location;
}
