package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ThemeColorIds {
    public static final int gridOverlayLine = R.color.gridOverlayLine;
    public static final int liveTrack = R.color.liveTrack;
    public static final int route = R.color.route;
    public static final int track = R.color.track;
}
