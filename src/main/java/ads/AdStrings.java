/*
 * Exposes the ad on and off labels and the two provider text string ids as constants that simply
 * forward the generated R values.
 */
package ads;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AdStrings {
    public static final int ADS_OFF = R.string.ADS_OFF;
    public static final int ADS_ON = R.string.ADS_ON;
    public static final int PROVIDER_TEXT_1 = R.string.PROVIDER_TEXT_1;
    public static final int PROVIDER_TEXT_2 = R.string.PROVIDER_TEXT_2;
}
