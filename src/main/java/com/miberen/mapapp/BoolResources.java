package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BoolResources {
    public static final int SHOW_DETAILS_ACTION = R.bool.SHOW_DETAILS_ACTION;
    public static final int g = R.bool.g;
    public static final int photosEnabled = R.bool.photosEnabled;
}
