/*
 * Holds five string ids equal to the R.string fields of the same names; delete and loading are the
 * same resources that res.ResStrings exposes.
 */
package shared;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class SharedStrings {
    public static final int VIEW = R.string.VIEW;
    public static final int delete = R.string.delete;
    public static final int loading = R.string.loading;
    public static final int no_items_to_show_for_folder = R.string.no_items_to_show_for_folder;
    public static final int title_suffix = R.string.title_suffix;
}
