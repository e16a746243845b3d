package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class StringIds {
    public static final int overlayLayersHeader = R.string.overlayLayersHeader;
    public static final int userLayersHeader = R.string.userLayersHeader;
}
