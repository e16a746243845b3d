package export;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ExportStrings {
    public static final int creator = R.string.creator;
}
