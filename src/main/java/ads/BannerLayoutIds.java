/*
 * Forwards the banner layout's resource id from R under a camel-case name.
 */
package ads;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BannerLayoutIds {
    public static final int bannerLayout = R.layout.banner_layout;
}
