/*
 * Static table of resource ids. Twenty-three style ids are written as literal integers, followed
 * by preference-screen XML ids read from the generated R class. Every field is a non-final static,
 * so any code can reassign an id and later readers see the change.
 */
package com.miberen.mapapp;

/**
 * Contains all the style IDs.
 */
public abstract class StyleIds {
    /**
     * Literal ids are fixed when this class is compiled. If the resource table changes, these keep
     * their old values, whereas the R-based fields below pick up the new ones.
     */
    public static int style1 = 2132148231;
    public static int style2 = 2132148232;
    public static int style3 = 2132148233;
    public static int style4 = 2132148234;
    public static int style5 = 2132148235;
    public static int style6 = 2132148236;
    public static int style7 = 2132148237;
    public static int style8 = 2132148238;
    public static int style9 = 2132148239;
    public static int style10 = 2132148240;
    public static int style11 = 2132148241;
    public static int style12 = 2132148242;
    public static int style13 = 2132148243;
    public static int style14 = 2132148244;
    public static int style15 = 2132148245;
    public static int style16 = 2132148247;
    public static int style17 = 2132148248;
    public static int style18 = 2132148249;
    public static int style19 = 2132148250;
    public static int style20 = 2132148251;
    public static int style21 = 2132148252;
    public static int style22 = 2132148253;
    public static int style23 = 2132148254;

    /**
     * Each field mirrors one XML preference resource and gets its value from R when the class
     * initialises.
     */
    public static int coordPrefs = R.xml.coord_prefs;
    public static int dataPrefs = R.xml.data_prefs;
    public static int datafieldPreferences = R.xml.datafield_preferences;
    public static int displayPrefs = R.xml.display_prefs;
    public static int grid_overlay_style_prefs = R.xml.grid_overlay_style_prefs;
    public static int locate_me_prefs = R.xml.locate_me_prefs;
    public static int locationProviderPrefs = R.xml.location_provider_prefs;
    public static int location_overlay_style_prefs = R.xml.location_overlay_style_prefs;
    public static int mapPrefs = R.xml.map_prefs;
    public static int map_waypoints_prefs = R.xml.map_waypoints_prefs;
    public static int markerPrefs = R.xml.marker_prefs;
    public static int navigationPrefs = R.xml.navigation_prefs;
    public static int prefsTrackLiveStyle = R.xml.prefs_track_live_style;
    public static int prefsTrackStyle = R.xml.prefs_track_style;
    public static int privacyPrefs = R.xml.privacy_prefs;
    public static int rootPrefs = R.xml.root_prefs;
    public static int toolsPrefs = R.xml.tools_prefs;
    public static int trackExportPrefs = R.xml.track_export_prefs;
}
