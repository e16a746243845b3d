/*
 * Holds eight string ids, each the R.string field of the same name.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class SharedStrings {
    public static final int deleteLabel = R.string.deleteLabel;
    public static final int hintDescription = R.string.hintDescription;
    public static final int hintName = R.string.hintName;
    /**
     * Both this and ResStrings.loading hold R.string.loading, so both show one text.
     */
    public static final int loading = R.string.loading;
    public static final int ready = R.string.ready;
    public static final int searchHistory = R.string.searchHistory;
    public static final int searchWaypoint = R.string.searchWaypoint;
    public static final int showDetails = R.string.showDetails;
}
