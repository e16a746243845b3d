package resources;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class LayoutIds {
    public static final int layerDetails = R.layout.layer_details;
}
