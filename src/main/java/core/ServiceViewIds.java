/*
 * Names a view id of the app for the core package.
 */
package core;

import com.miberen.mapapp.R;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ServiceViewIds {
    public static final int fieldButton = R.id.fieldButton;
}
