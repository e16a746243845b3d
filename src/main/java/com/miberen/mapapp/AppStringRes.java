/*
 * Gives the two string resources of the stop-locations hint and title constant names that other
 * code refers to.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AppStringRes {
    public static final int stop_locations_hint = R.string.stop_locations_hint;
    public static final int stop_locations_title = R.string.stop_locations_title;
}
