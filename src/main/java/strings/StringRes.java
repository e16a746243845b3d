/*
 * Holds three string ids, each equal to the R.string field of the same name and resolved per
 * locale by getString.
 */
package strings;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int geoObjectOverlay = R.string.geoObjectOverlay;
    public static final int layer_unavailable = R.string.layer_unavailable;
    public static final int plaintext = R.string.plaintext;
}
