/*
 * Collects int identifiers for size values in public static fields that other code reads directly.
 * The first group assigns fixed integer literals in source. The second copies R.dimen entries from
 * the generated Android R class during static initialization, so those follow whatever the
 * resource build produces. Neither group depends on the other, and no field is final, so a later
 * assignment to any of them is seen by every reader in the process.
 */
package com.miberen.mapapp;

/**
 * The class is abstract and has no methods, so it cannot be created with new and is used only
 * through its static fields.
 */
public abstract class DimenResIds {

    /**
     * These values are literals, not references to R, so rebuilding resources leaves them
     * unchanged. The fields are not final, so they are not compile-time constants either, and none
     * of them can appear as a switch case label.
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
     * Each initializer here is a standalone literal. Declaration order, including this field
     * sitting among the selection fields, therefore has no effect on any value.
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

    /**
     * Each R.dimen entry is an Android resource identifier, not a measurement. To get a size, a
     * caller passes it to Resources, for example getDimensionPixelSize for whole pixels or
     * getDimension for a float. The identifier is copied into the field once, during static
     * initialization, and reassigning the field afterwards does not alter R.
     */
    public static int arrowSize = R.dimen.arrowSize;
    public static int bboxHandleSize = R.dimen.bboxHandleSize;
    public static int bboxStrokeWidth = R.dimen.bboxStrokeWidth;
    public static int borderStrokeWidth = R.dimen.borderStrokeWidth;
    public static int checkerboardCellSize = R.dimen.checkerboardCellSize;
    public static int colorIconSize = R.dimen.colorIconSize;
    public static int crosshairStrokeWidth = R.dimen.crosshairStrokeWidth;
    public static int dashInterval = R.dimen.dashInterval;
    public static int datafieldMargin = R.dimen.datafieldMargin;
    public static int defaultLineWidth = R.dimen.defaultLineWidth;
    public static int defaultPadding = R.dimen.defaultPadding;
    public static int dimenIdA = R.dimen.dimenIdA;
    public static int dimenIdP = R.dimen.dimenIdP;
    public static int dimenIdR = R.dimen.dimenIdR;
    public static int extraWidth = R.dimen.extraWidth;
    public static int gridStepSize = R.dimen.gridStepSize;
    public static int gridThumbSize = R.dimen.gridThumbSize;
    public static int highlightInnerRadius = R.dimen.highlightInnerRadius;
    public static int highlightPaintStrokeWidth = R.dimen.highlightPaintStrokeWidth;
    public static int highlightRadius = R.dimen.highlightRadius;
    public static int highlightStrokeWidth = R.dimen.highlightStrokeWidth;
    /**
     * Unlike most fields, this one uses the snake_case spelling of its resource name, so search
     * for both spellings when looking up a dimension.
     */
    public static int image_min_height = R.dimen.image_min_height;
    public static int labelOffset = R.dimen.labelOffset;
    public static int labelTextInset = R.dimen.labelTextInset;
    public static int labelTextSize = R.dimen.labelTextSize;
    public static int mapPadding = R.dimen.mapPadding;
    public static int mapPaddingSmall = R.dimen.mapPaddingSmall;
    public static int mapPaddingStep = R.dimen.mapPaddingStep;
    public static int mapPinPadding = R.dimen.mapPinPadding;
    public static int mapPinSize = R.dimen.mapPinSize;
    public static int mapPreviewSize = R.dimen.mapPreviewSize;
    public static int mapSideReserved = R.dimen.mapSideReserved;
    public static int markerArrowLength = R.dimen.markerArrowLength;
    /**
     * The three marker radius levels each read their own R.dimen entry. Code that picks one by
     * level number must map that number to these fields itself, since nothing here indexes them.
     */
    public static int markerRadiusLevel1 = R.dimen.markerRadiusLevel1;
    public static int markerRadiusLevel2 = R.dimen.markerRadiusLevel2;
    public static int markerRadiusLevel3 = R.dimen.markerRadiusLevel3;
    public static int nodeRadius = R.dimen.nodeRadius;
    public static int oneDp = R.dimen.oneDp;
    public static int padding = R.dimen.padding;
    /**
     * peekDefaultHeight and the next field, peekHeightDefault, read two different R.dimen entries.
     * They are not interchangeable, even though their names use the same words.
     */
    public static int peekDefaultHeight = R.dimen.peekDefaultHeight;
    public static int peekHeightDefault = R.dimen.peekHeightDefault;
    public static int peekHeightExtra = R.dimen.peekHeightExtra;
    public static int peekHeightPadding = R.dimen.peekHeightPadding;
    public static int peekIconSize = R.dimen.peekIconSize;
    public static int peekPadding = R.dimen.peekPadding;
    public static int pointMinRadius = R.dimen.pointMinRadius;
    public static int profileStrokeWidth = R.dimen.profileStrokeWidth;
    public static int routeOutlineWidth = R.dimen.routeOutlineWidth;
    public static int routeStrokeWidth = R.dimen.routeStrokeWidth;
    public static int shadowDx = R.dimen.shadowDx;
    public static int shadowDy = R.dimen.shadowDy;
    public static int shadowRadius = R.dimen.shadowRadius;
    public static int spotSize = R.dimen.spotSize;
    public static int stylePreviewSize = R.dimen.stylePreviewSize;
    public static int textStrokeWidth = R.dimen.textStrokeWidth;
    public static int thumbIconSize = R.dimen.thumbIconSize;
    public static int tileStrokeWidth = R.dimen.tileStrokeWidth;
    public static int toolbarHeight = R.dimen.toolbarHeight;
    public static int touchRadius = R.dimen.touchRadius;
    public static int trackStrokeWidth = R.dimen.trackStrokeWidth;
    public static int trackedDeviceRadius = R.dimen.trackedDeviceRadius;
    public static int trimBBoxMargin = R.dimen.trimBBoxMargin;
    public static int trimBBoxTopOffset = R.dimen.trimBBoxTopOffset;
    public static int tutorialBubblePadding = R.dimen.tutorialBubblePadding;
    public static int tutorialCornerRadius = R.dimen.tutorialCornerRadius;
    public static int tutorialMaxTextWidth = R.dimen.tutorialMaxTextWidth;
    public static int tutorialSpacing = R.dimen.tutorialSpacing;
    public static int tutorialTextPadding = R.dimen.tutorialTextPadding;
    public static int tutorialTextSize = R.dimen.tutorialTextSize;
    /**
     * The zone label margin and both minimum offsets come from separate entries. To change one
     * spacing, edit its dimension resource rather than this field, because the field only mirrors
     * the identifier.
     */
    public static int zoneLabelMargin = R.dimen.zoneLabelMargin;
    public static int zoneLabelMinLeft = R.dimen.zoneLabelMinLeft;
    public static int zoneLabelMinTop = R.dimen.zoneLabelMinTop;
}
