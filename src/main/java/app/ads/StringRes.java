/*
 * Forwards the two personalized-ads string ids from R unchanged, one for each setting state.
 */
package app.ads;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int personalizedAdsOff = R.string.personalizedAdsOff;
    public static final int personalizedAdsOn = R.string.personalizedAdsOn;
}
