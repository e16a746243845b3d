/*
 * Gathers int identifiers for images in public static fields that callers read directly. The first
 * group assigns fixed integer literals in source, declared in an order unrelated to their values.
 * The second copies R.drawable entries from the generated Android R class during static
 * initialization. No field is final, so any assignment at runtime changes the value every later
 * reader sees.
 */
package com.miberen.mapapp;

/**
 * The class is abstract and has no methods, so it cannot be created with new and acts only as a
 * namespace for the fields below.
 */
public abstract class DrawableResIds {

    /**
     * These literals do not refer to R, so their values stay fixed in source however resources are
     * rebuilt. Because the fields are not final, they are not constant expressions and cannot be
     * used as switch case labels.
     */
    static public int fileGem = 2131231102;
    static public int fileKml = 2131231103;
    static public int fileVndGot = 2131231104;
    static public int icCompassLockLocked = 2131231117;
    static public int icCompassLockUnlocked = 2131231119;
    static public int icAdjustWhite36dp = 2131231132;
    static public int icArchiveWhite36dp = 2131231133;
    static public int icAttachFileWhite36dp = 2131231134;
    static public int icBlurLinearWhite36dp = 2131231135;
    static public int icBlockWhite36dp = 2131231136;
    static public int icBookmarksWhite36dp = 2131231137;
    static public int icBorderAllWhite36dp = 2131231138;
    static public int icCallWhite36dp = 2131231140;
    static public int icCenterFocusStrongWhite36dp = 2131231141;
    static public int icDoneWhite24dp = 2131231142;
    static public int icEjectWhite36dp = 2131231149;
    static public int icFullscreenWhite36dp = 2131231154;
    static public int icLayersWhite24dp = 2131231156;
    static public int icLiveHelpWhite36dp = 2131231158;
    static public int icLockWhite36dp = 2131231159;
    static public int icMailOutlineWhite36dp = 2131231162;
    static public int icMenuWhite24dp = 2131231163;
    static public int icMyLocationWhite24dp = 2131231166;
    static public int icOfflinePinWhite36dp = 2131231167;
    static public int icPagesWhite36dp = 2131231168;
    static public int icZoomOutMapWhite36dp = 2131231170;
    /**
     * From here the two literal sequences are interleaved in declaration order. Every initializer
     * is an independent literal, so the order changes nothing and a new entry can go anywhere.
     */
    static public int info128 = 2131230939;
    static public int icPlaylistPlayWhite36dp = 2131231172;
    static public int info = 2131230943;
    static public int icPlusOneWhite36dp = 2131231173;
    static public int lock = 2131230975;
    static public int icModeEditWhite36dp = 2131231174;
    static public int nightMode64 = 2131230982;
    static public int icSwapCallsWhite36dp = 2131231175;
    static public int day = 2131231009;
    static public int icFastRewindWhite24dp = 2131231176;
    static public int direction = 2131231013;
    static public int icFastForwardWhite24dp = 2131231177;
    static public int gps64 = 2131231021;
    static public int icStopWhite24dp = 2131231181;
    static public int dynmap64 = 2131231028;
    static public int icSendWhite24dp = 2131231182;
    static public int arrowDown = 2131231029;
    static public int icPublishWhite24dp = 2131231183;
    static public int changeTheme = 2131231038;
    static public int icPlaylistAddWhite24dp = 2131231185;
    static public int edit = 2131231039;
    static public int icAirplayWhite24dp = 2131231188;
    static public int toolbox = 2131231045;
    static public int icQueueWhite24dp = 2131231191;
    static public int draw = 2131231049;
    static public int icFolderWhite24dp = 2131231192;
    static public int icDaynight = 2131231054;
    static public int icPictureInPictureWhite24dp = 2131231193;
    static public int icDialNumbersWhite = 2131231056;
    static public int icTagFacesWhite24dp = 2131231194;
    static public int icDialNumbers = 2131231057;
    static public int icMicWhite24dp = 2131231195;
    static public int icDown24dp = 2131231064;
    static public int icChatBubbleWhite24dp = 2131231196;
    static public int icDown = 2131231070;
    static public int icOutlinedFlagWhite24dp = 2131231197;
    static public int icEject24dp = 2131231071;
    static public int icMyPositionWhite24dp = 2131231198;
    static public int icEject = 2131231072;
    static public int icNavigationWhite24dp = 2131231199;
    static public int icGridNumbersWhite = 2131231073;
    static public int icListWhite24dp = 2131231200;
    static public int icGridNumbers = 2131231075;
    static public int icHelp24dp = 2131231202;
    static public int icHourglassWhite = 2131231076;
    static public int location40white = 2131231281;
    static public int icHourglass = 2131231077;
    static public int circle1a90a0 = 2131231308;
    static public int icImageCameraWhite = 2131231079;
    static public int icMapMarker = 2131231100;

    /**
     * Each R.drawable entry is an Android resource identifier; pass it to a call such as
     * Context.getDrawable to get the image. Field names mix camelCase with the resources' own
     * snake_case spellings, so look for both forms before adding an entry.
     */
    public static int drawableIdJ0 = R.drawable.drawable_id_j0;
    public static int drawableIdV0 = R.drawable.drawable_id_v0;
    public static int enabledRouteIcon = R.drawable.enabled_route_icon;
    public static int folder = R.drawable.folder;
    public static int icAddWaypoint = R.drawable.ic_add_waypoint;
    public static int icIndex = R.drawable.ic_index;
    /**
     * icSave reads R.drawable.ic_save, the same entry that ic_save below reads, so both fields
     * start with the same value. A runtime reassignment of one does not change the other.
     */
    public static int icSave = R.drawable.ic_save;
    public static int icSearch = R.drawable.ic_search;
    public static int ic_add_photo = R.drawable.ic_add_photo;
    public static int ic_cancel = R.drawable.ic_cancel;
    public static int ic_checked = R.drawable.ic_checked;
    public static int ic_filter = R.drawable.ic_filter;
    /**
     * ic_filter and ic_filter_active name two separate drawables. Code that switches between them
     * must pick the field itself, because nothing here links the two.
     */
    public static int ic_filter_active = R.drawable.ic_filter_active;
    public static int ic_folder = R.drawable.ic_folder;
    public static int ic_more = R.drawable.ic_more;
    public static int ic_notification_task = R.drawable.ic_notification_task;
    public static int ic_redo = R.drawable.ic_redo;
    public static int ic_restart = R.drawable.ic_restart;
    public static int ic_save = R.drawable.ic_save;
    public static int ic_stop = R.drawable.ic_stop;
    public static int ic_stop_disabled = R.drawable.ic_stop_disabled;
    public static int ic_syscheck_failed = R.drawable.ic_syscheck_failed;
    public static int ic_syscheck_passed = R.drawable.ic_syscheck_passed;
    public static int ic_unchecked = R.drawable.ic_unchecked;
    public static int ic_undo = R.drawable.ic_undo;
    public static int photoPlaceholder = R.drawable.photo_placeholder;
    public static int selectionMarker = R.drawable.selection_marker;
}
