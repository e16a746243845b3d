/*
 * Aliases the goOfflineVectorTiles and languageAwareVectorMap string resource ids for the maps
 * package.
 */
package maps;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringRes {
    public static final int goOfflineVectorTiles = R.string.goOfflineVectorTiles;
    public static final int languageAwareVectorMap = R.string.languageAwareVectorMap;
}
