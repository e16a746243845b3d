/*
 * Lets code reach these strings through one class. Each int is the id of the R.string entry of the
 * same name, so getString or setText with it gives that entry's text for the current locale. A
 * string removed from the resources stops this class compiling.
 */
package res;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ResStrings {
    /**
     * Case matters: LOADING and loading, DETAILS and details are separate resources with their own
     * ids, so editing one text leaves the other as it was.
     */
    public static final int ADD_ALL = R.string.ADD_ALL;
    public static final int B = R.string.B;
    public static final int CHOOSE = R.string.CHOOSE;
    public static final int CURRENT_LOCATION = R.string.CURRENT_LOCATION;
    public static final int DETAILS = R.string.DETAILS;
    public static final int LOADING = R.string.LOADING;
    public static final int SORT_BY_DATE = R.string.SORT_BY_DATE;
    public static final int delete = R.string.delete;
    public static final int destination = R.string.destination;
    public static final int details = R.string.details;
    public static final int download = R.string.download;
    /**
     * error, errorTitle, errorOccurred and error_occurred are four distinct resources; each caller
     * shows only the text of the one it names.
     */
    public static final int error = R.string.error;
    public static final int errorOccurred = R.string.errorOccurred;
    public static final int errorTitle = R.string.errorTitle;
    public static final int error_occurred = R.string.error_occurred;
    public static final int heading2 = R.string.heading2;
    public static final int invalid = R.string.invalid;
    public static final int loading = R.string.loading;
    public static final int location = R.string.location;
    public static final int msg_download_running = R.string.msg_download_running;
    public static final int name = R.string.name;
    public static final int nameHint = R.string.nameHint;
    public static final int orthodrome = R.string.orthodrome;
    public static final int positiveButtonText = R.string.positiveButtonText;
    public static final int restarting = R.string.restarting;
    public static final int route = R.string.route;
    public static final int sunrise = R.string.sunrise;
    public static final int sunset = R.string.sunset;
    public static final int time = R.string.time;
    public static final int track = R.string.track;
    public static final int trk = R.string.trk;
    public static final int versionNameFallback = R.string.versionNameFallback;
}
