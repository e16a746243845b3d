package com.miberen.mapapp;

/**
 * String resource ids as plain ints; fields are public, static and not final, so any code may
 * reassign them at runtime.
 */
public abstract class StringResIds {

    /**
     * The np-prefixed ids sit in a separate numeric range from the rest of this table.
     */
    static public int npCancel = 2131100560;
    static public int npConnecting = 2131100561;
    static public int npExtracting = 2131100563;
    static public int npResume = 2131100564;
    static public int npRetry = 2131100565;
    static public int contentDescription = 2131099682;
    static public int appDirTiles = 2131099683;
    static public int appDirTracks = 2131099684;
    static public int appUrlGplay = 2131099689;
    static public int author = 2131099690;
    static public int auto = 2131099691;
    static public int compassIsOff = 2131099746;
    static public int compassIsOn = 2131099747;
    static public int demoRunning = 2131099748;
    static public int errorToastDefault = 2131099791;
    static public int globalPrefs = 2131099812;
    static public int grs84 = 2131099813;
    static public int help = 2131099814;
    static public int hi = 2131099815;
    static public int intPrefs = 2131099816;
    static public int lastImportdir = 2131099817;
    static public int loginName = 2131099818;
    static public int loginPwd = 2131099819;
    static public int no = 2131099846;
    static public int roles = 2131100514;
    static public int rolesLogout = 2131100516;
    static public int start = 2131100519;
    static public int stop = 2131100522;
    static public int understood = 2131100554;
    static public int working = 2131100557;
    static public int xml = 2131100558;

}
