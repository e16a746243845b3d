package com.miberen.mapapp;

/**
 * Dimension resource ids kept as mutable static ints; each value must equal the matching id in the
 * generated resource table.
 */
public abstract class DimenResIds {

    /**
     * These ids are not in ascending order of declaration, so do not assume ordering or contiguity
     * when adding fields.
     */
    static public int actionbarTextSize = 2131165412;
    static public int actionbarTitleSize = 2131165413;
    static public int actionbarTitleSizeLarge = 2131165414;
    static public int compassIconSize = 2131165415;
    static public int demoPadding = 2131165416;
    static public int mapViewDisclaimerPadding = 2131166053;
    static public int mapViewDisclaimerSize = 2131166054;
    static public int mapViewDisclaimerThreshold = 2131166055;
    static public int mapViewPadding = 2131166056;
    static public int mapViewZoomButtonHeight = 2131166068;
    static public int mapViewZoomButtonPadding = 2131166069;
    static public int mapViewZoomButtonWidth = 2131166070;
    static public int mapViewZoomPanelFontsize = 2131166071;
    static public int mapViewZoomPanelPadding = 2131166072;
    static public int propsExpandableListViewHeight = 2131166077;
    static public int radiusCenterDot = 2131166082;
    static public int radiusCenterDotSelected = 2131166086;
    static public int selectionCorners = 2131166095;
    static public int selectionCornersMinDist = 2131166096;
    static public int selectionMinHeight = 2131166097;
    static public int selectionMinWidth = 2131166099;
    static public int selectionZoomBtAlphaValue = 2131166100;
    static public int selectionZoomBtHeight = 2131166101;
    static public int selectionZoomBtWidth = 2131166102;
    static public int selectionZoomFontsize = 2131166103;
    static public int selectionZoomPanelPadding = 2131166104;
    /**
     * bottomSheetPeekHeight is declared here but its id falls below the surrounding selection ids.
     */
    static public int bottomSheetPeekHeight = 2131165331;
    static public int selectionZoomPanelWidth = 2131166105;
    static public int btnDims = 2131165332;
    static public int cellDataAvailability = 2131165333;
    static public int cellDataBearing = 2131165334;
    static public int cellDataInactive = 2131165335;
    static public int cellDataLabelSize = 2131165337;
    static public int cellDataLineWidth = 2131165339;
    static public int cellDataOffsetLine1 = 2131165340;
    static public int cellDataOffsetLine2 = 2131165342;
    static public int cellDataOffsetLineFactorU = 2131165343;
    static public int cellDataOffsetLineFactorV = 2131165345;
    static public int cellDataOffsetLineFactorX = 2131165346;
    static public int cellDataOffsetLineFactorY = 2131165347;
    static public int cellDataPadding = 2131165348;
    static public int cellDataSymbolSize = 2131165349;
    static public int dialogPadding = 2131165350;
    static public int dialogWidth = 2131165351;
    static public int errorLayoutWidth = 2131165352;
    static public int errorLabelFontsize = 2131165353;
    static public int errorLabelMinheight = 2131165356;
    static public int errorLabelPadding = 2131165357;
    static public int iconPadding = 2131165358;
    static public int iconSize = 2131165359;
    static public int labelFontSize = 2131165360;
    static public int labelPadding = 2131165391;
    static public int markerSize = 2131165411;
}
