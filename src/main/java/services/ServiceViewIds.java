/*
 * Holds six view ids, each equal to the R.id field of the same name; findViewById returns null for
 * any id absent from the layout it searches.
 */
package services;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ServiceViewIds {
    public static final int tv_service_abstract = R.id.tv_service_abstract;
    public static final int tv_service_constraints = R.id.tv_service_constraints;
    public static final int tv_service_contact = R.id.tv_service_contact;
    public static final int tv_service_fees = R.id.tv_service_fees;
    public static final int tv_service_name = R.id.tv_service_name;
    public static final int tv_service_title = R.id.tv_service_title;
}
