/*
 * Holds three view ids equal to the R.id fields of the same names, for findViewById.
 */
package resources;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ServiceViewIds {
    public static final int btDetails = R.id.btDetails;
    public static final int tvAbstract = R.id.tvAbstract;
    public static final int tvTitle = R.id.tvTitle;
}
