/*
 * Declares what a map display offers: setup with tile layers and a callback, overlay management,
 * camera movement and zoom, and conversion between geographic and screen coordinates. Its default
 * methods only fill in arguments and delegate to abstract ones. Several abstract methods take a
 * FloatPoint, GeoPoint or BoundingBox argument, so a caller can supply that object instead of
 * relying on the defaults.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;

import app.overlay.MapOverlay2;

import geo2.BoundingBox;
import geo2.FloatPoint;
import geo2.GeoPoint;
import geo2.GeoPosition;

import java.io.File;
import java.util.List;

public interface MapView {

    /**
     * These are the two levels that addOverlayAt takes as its placement argument.
     */
    public enum OverlayLayer {
        GROUND, TOPMOST
    }

    void init(Context ctx, File baseDir, TiledMapLayer tiledMapLayer, TileMapViewCallback callback, double centerLatDef, double centerLonDef, int zoomLevelDef);

    // center and zoom level default to 0
    default void init(Context ctx, File baseDir, TiledMapLayer tiledMapLayer, TileMapViewCallback callback) {
        init(ctx, baseDir, tiledMapLayer, callback, 0d, 0d, 0);
    }

    void addOverlayAt(MapOverlay2 mo2, OverlayLayer level);

    void release();

    void resume();

    void pause();

    void centerOn(double lat, double lon);


    void drawBitmapOverlay(Bitmap bitmap, int left, int top, float mapScaleDef, List<Class<?>> overlays);

    float getBaseScale();

    float getOverZoomFactor();

    float getHeading();

    List<MapOverlay2> getMapOverlays();

    float getMapRotation();

    double getMetersPerPixel();

    int getPendingRequestsCount();

    TiledMapLayer getTiledMapLayer();

    TiledMapLayer getTiledOverlay();


    int getUniqueTileZoomLevel();

    List<MapOverlay2> getViewOverlays();

    int getZoomLevel();

    int getZoomLevelAdjustedToEPSG3857();

    void invalidate();

    void addMapOverlay(MapOverlay2 o);

    boolean removeMapOverlayIfPresent(MapOverlay2 o);

    void addOverlay(MapOverlay2 o);

    void setDoDraw(boolean b);

    void setMapCenter(GeoPosition center);

    void setTiledMapLayer(TiledMapLayer layer);

    void invalidateRect(Rect r);

    boolean isDrawing();

    boolean isMapReady();

    boolean isInitialized();

    void setBaseScale(float scale);

    FloatPoint toScreenPoint(GeoPosition gp, FloatPoint pt);

    FloatPoint projectLatLon(double lat, double lon, FloatPoint pt, boolean ignoreRotation);

    FloatPoint locationToScreenPoint(Location loc, FloatPoint pt);

    GeoPoint screenToLatLon(float x, float y, GeoPoint geoPoint);

    void clearTileCache();

    default boolean moveMap(double lat, double lon, float xOffDef, float yOffDef) {
        // This form fixes doInvalidate to true. Call the five-argument form to pass false, for
        // example when batching several moves before one invalidate call.
        return moveMap(lat, lon, xOffDef, yOffDef, true);
    }

    boolean moveMap(double lat, double lon, float xOffDef, float yOffDef, boolean doInvalidate);

    boolean clipSegmentToView(double lat0, double lon0, double lat1, double lon1, FloatPoint reuse0,
                              FloatPoint reuse1, boolean keepOrder);

    default GeoPoint getMapCenter() {
        // Each call allocates a new GeoPoint and returns whatever resolveMapCenter gives back.
        // Callers that read the center often can call resolveMapCenter with their own instance.
        return resolveMapCenter(new GeoPoint());
    }

    GeoPoint resolveMapCenter(GeoPoint currentMapCenterDef);

    boolean applyZoomLevel(int tz);

    default BoundingBox getVisibleBoundingBox() {
        // Likewise, each call allocates a new BoundingBox and returns the result of
        // computeVisibleBoundingBox.
        return computeVisibleBoundingBox(new BoundingBox());
    }

    BoundingBox computeVisibleBoundingBox(BoundingBox bboxDef);

    int getZoomLevelForBox(BoundingBox bbox);
}
