/*
 * Holds string resource ids as plain int constants, so other code can refer to them by these
 * names. Each value is the matching R.string id. A resource that is renamed or removed from the
 * resources therefore breaks compilation here, not at run time.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AppStrings {
    public static final int billingNotAvailable = R.string.billingNotAvailable;
    public static final int cacheDirErrorMessage = R.string.cacheDirErrorMessage;
    public static final int cacheDirErrorTitle = R.string.cacheDirErrorTitle;
    public static final int changeCacheDir = R.string.changeCacheDir;
    public static final int exit = R.string.exit;
    public static final int lowMemoryMessage = R.string.lowMemoryMessage;
    public static final int lowMemoryTitle = R.string.lowMemoryTitle;
    public static final int noRoutes = R.string.noRoutes;
    public static final int rootFolder = R.string.rootFolder;
    public static final int upgradeMessage = R.string.upgradeMessage;
    public static final int upgradeTitle = R.string.upgradeTitle;
}
