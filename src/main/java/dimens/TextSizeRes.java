package dimens;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class TextSizeRes {
    public static final int labelTextSize = R.dimen.labelTextSize;
}
