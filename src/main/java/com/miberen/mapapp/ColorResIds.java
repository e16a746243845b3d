package com.miberen.mapapp;

/**
 * Static int fields holding color resource ids; the numbers must match the generated resource
 * table or lookups fail.
 */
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
}
