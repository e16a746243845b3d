/*
 * Holds int identifiers in public static fields that other code reads directly. One group is fixed
 * literals written in source. The other is copied from the generated Android R class when this
 * class is first initialized. The class is abstract and declares no methods, so it is reached only
 * through its static fields.
 */
package com.miberen.mapapp;

public abstract class ColorResIds {

    static public int bgLightCircle = 2131034114;
    static public int previewFillColor = 2131034121;
    static public int previewLineColor = 2131034122;
    static public int removeShapeFill = 2131034123;
    static public int removeShapeLine = 2131034124;
    static public int selectedLine = 2131034125;
    static public int selectedNode = 2131034126;
    static public int selectedNodeActive = 2131034128;
    static public int textActionbar = 2131034131;
    static public int textTitleSecondary = 2131034132;

    /**
     * This group mixes R.bool and R.color references in one holder. Each field keeps whatever kind
     * of resource its R entry names, so resolve it with the matching Resources call, getBoolean or
     * getColor.
     */
    public static int colorIdB = R.bool.colorIdB;
    public static int colorIdI = R.bool.colorIdI;
    public static int faint = R.color.faint;
    public static int highlight = R.color.highlight;
    public static int largeLayout = R.bool.largeLayout;
    public static int muted = R.color.muted;
    public static int outline = R.color.outline;
    public static int outlineAlt = R.color.outlineAlt;
    public static int preferTablet = R.bool.preferTablet;
    public static int prefsTablet = R.bool.prefsTablet;
    public static int primary = R.color.primary;
    public static int requestIgnoreBatteryOptimizations = R.bool.requestIgnoreBatteryOptimizations;
    public static int secondary = R.color.secondary;
    public static int show_photo_button = R.bool.show_photo_button;
    public static int tertiary = R.color.tertiary;
    public static int trackColor = R.color.trackColor;
    public static int tutorialBubble = R.color.tutorialBubble;
    public static int tutorialOverlay = R.color.tutorialOverlay;
    public static int tutorialText = R.color.tutorialText;
    public static int twoPane = R.bool.twoPane;
}
