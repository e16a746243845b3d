/*
 * Gathers, under the same names, the R.id values of one information view: text views for a
 * service's and a layer's name, title and abstract, the service's fees, access constraints and
 * contact mail, the layer's CRS, the containers and groups holding them, and a view switcher.
 */
package wmsinfo;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ServiceViewIds {
    /**
     * Each field is set to the R.id field of the same name, so the two always hold the same id;
     * the fields are sorted by name, not by where the views sit.
     */
    public static final int container_layer_name = R.id.container_layer_name;
    public static final int container_service_name = R.id.container_service_name;
    public static final int group_layer = R.id.group_layer;
    public static final int group_service = R.id.group_service;
    public static final int tv_layer_abstract = R.id.tv_layer_abstract;
    public static final int tv_layer_crs = R.id.tv_layer_crs;
    public static final int tv_layer_name = R.id.tv_layer_name;
    public static final int tv_layer_title = R.id.tv_layer_title;
    public static final int tv_service_abstract = R.id.tv_service_abstract;
    public static final int tv_service_access_constraints = R.id.tv_service_access_constraints;
    public static final int tv_service_contact_mail = R.id.tv_service_contact_mail;
    public static final int tv_service_fees = R.id.tv_service_fees;
    public static final int tv_service_name = R.id.tv_service_name;
    public static final int tv_service_title = R.id.tv_service_title;
    public static final int view_switcher = R.id.view_switcher;
}
