/*
 * Zoom animation applied frame by frame. Each frame maps the elapsed time through the interpolator
 * to a fractional zoom. The integer part becomes the map's zoom level and the fraction becomes a
 * base scale from 1 up to, but not including, 2.
 */
package com.miberen.mapapp;

import app.geo.Logger;

/**
 * To run zoom animations. Each frame updates the zoom level and the base scale of the map view.
 */
public final class ZoomAnimation extends MapAnimation {

    @Override
    public void applyFrame(long elapsed) {
        ScreenTileMapSurfaceView mapView = getMapView();
        // With no map view attached, the frame is skipped.
        if (mapView == null) return;

        // Frames at or past the duration change nothing, so the end state is whatever the last
        // earlier frame set.
        if (elapsed < getDuration()) {
            float timeFrac = (float) elapsed / getDurationAsFloat();
            timeFrac = getInterpolator().getInterpolation(timeFrac);
            double zoomMix = ((Number) getFromValue()).doubleValue() + zoomDelta * timeFrac;
            int preciseZoom = (int) Math.floor(zoomMix);
            // Example: from 3 to 5 at a quarter of the time with a linear interpolator gives
            // zoomMix 3.5, preciseZoom 3 and scale 1.5.
            float scale = 1f + (float) (zoomMix - preciseZoom);
            // The zoom level is reapplied only when the integer part crosses a whole level.
            if (preciseZoom != (mapView.getZoomLevel()))
                mapView.applyZoomLevel(preciseZoom);
            mapView.setBaseScale(scale);

            Logger.INSTANCE.logInfo("zoom: " + preciseZoom + ", baseScale: " + scale, "org.example.maptool");
        }
    }

    /** The difference in zoom levels between start and end. */
    private final double zoomDelta;

    public ZoomAnimation(long durationMS, double fromZoom, double toZoom) {
        super(durationMS, fromZoom, toZoom);

        // Computed once so each frame only multiplies it by the interpolated fraction; it is
        // negative when zooming out.
        zoomDelta = (toZoom - fromZoom);
    }
}
