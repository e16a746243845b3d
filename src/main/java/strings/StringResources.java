/*
 * Holds the ids of two string resources, proFeatureLabel and proVersionUnlocked, each equal to its
 * R.string field.
 */
package strings;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringResources {
    public static final int proFeatureLabel = R.string.proFeatureLabel;
    public static final int proVersionUnlocked = R.string.proVersionUnlocked;
}
