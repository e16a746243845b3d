/*
 * Each field holds the same int as the R.dimen field of the same name, so the layer and overlay
 * drawing code reads its sizes from one class.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class LayerDimenIds {
    public static final int debugLineWidth = R.dimen.debugLineWidth;
    public static final int debugTextY = R.dimen.debugTextY;
    /**
     * Two grid line widths, a normal one and a wide one.
     */
    public static final int gridLineWidthNormal = R.dimen.gridLineWidthNormal;
    public static final int gridLineWidthWide = R.dimen.gridLineWidthWide;
    /**
     * The live track, location overlay, route and track line widths each come as three ids: a
     * plain one, a Max and a Min.
     */
    public static final int liveTrackLineWidth = R.dimen.liveTrackLineWidth;
    public static final int liveTrackLineWidthMax = R.dimen.liveTrackLineWidthMax;
    public static final int liveTrackLineWidthMin = R.dimen.liveTrackLineWidthMin;
    public static final int locOverlayLineWidth = R.dimen.locOverlayLineWidth;
    public static final int locOverlayLineWidthMax = R.dimen.locOverlayLineWidthMax;
    public static final int locOverlayLineWidthMin = R.dimen.locOverlayLineWidthMin;
    public static final int normalSize = R.dimen.normalSize;
    public static final int routeLineWidth = R.dimen.routeLineWidth;
    public static final int routeLineWidthMax = R.dimen.routeLineWidthMax;
    public static final int routeLineWidthMin = R.dimen.routeLineWidthMin;
    /**
     * Two radius ids for route drawing sit between the route widths and the shadow group.
     */
    public static final int routeMarkerRadius = R.dimen.routeMarkerRadius;
    public static final int routePointRadius = R.dimen.routePointRadius;
    /**
     * The shadow ids come as a group of three: dx, dy and radius.
     */
    public static final int shadowDx = R.dimen.shadowDx;
    public static final int shadowDy = R.dimen.shadowDy;
    public static final int shadowRadius = R.dimen.shadowRadius;
    public static final int trackIconSpacing = R.dimen.trackIconSpacing;
    public static final int trackLineWidth = R.dimen.trackLineWidth;
    public static final int trackLineWidthMax = R.dimen.trackLineWidthMax;
    public static final int trackLineWidthMin = R.dimen.trackLineWidthMin;
}
