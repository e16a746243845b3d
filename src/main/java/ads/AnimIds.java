/*
 * Forwards the banner's enter and exit animation ids from R under camel-case names.
 */
package ads;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AnimIds {
    public static final int bannerIn = R.anim.banner_in;
    public static final int bannerOut = R.anim.banner_out;
}
