/*
 * Static table of integer resource ids: nine icon ids written as literal numbers, then six array
 * resource ids read from the generated R class.
 */
package com.miberen.mapapp;

public abstract class IconIds {
    public static int iconA = 2130903044;
    public static int iconB = 2130903045;
    public static int iconC = 2130903046;
    public static int iconD = 2130903047;
    public static int iconE = 2130903048;
    public static int iconF = 2130903049;
    public static int iconG = 2130903053;
    public static int iconH = 2130903066;
    public static int iconI = 2130903108;

    /**
     * These fields take their ids from R when the class initialises, so they follow resource
     * changes, which the literal values above do not. All fields are non-final, so any code can
     * reassign them.
     */
    public static int coordRefs = R.array.coordRefs;
    public static int grid_line_palette = R.array.grid_line_palette;
    public static int liveTrackColorPalette = R.array.live_track_color_palette;
    public static int location_palette = R.array.location_palette;
    public static int routeColors = R.array.routeColors;
    public static int trackColorPalette = R.array.track_color_palette;
}
