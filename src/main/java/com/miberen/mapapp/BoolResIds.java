package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class BoolResIds {
    public static final int supports_waypoint_photos = R.bool.supports_waypoint_photos;
}
