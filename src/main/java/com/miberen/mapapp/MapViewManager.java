/*
 * Contract for managing several indexed map views. It reads each view's base layer id, overlay
 * manager and view, assigns base and tiled overlay layers, and removes or selects views.
 * MapViewDefaults offers static helpers that reject a non-null superCall, then check one mask bit
 * to substitute index -1 when the caller omitted the index, and forward to the manager. Getters
 * take the index first and test bit 1; setters take it after the LayerInfo and test bit 2. Other
 * bits never change the forwarded values.
 */
package com.miberen.mapapp;

import app.bulkdownload.LayerDatabase;

/**
 * Interface to manage different views of the map.
 */
public interface MapViewManager {

    /**
     * Get the id of the base layer shown in the view with the given index, or -1 without one.
     */
    long getBaseLayerId(int idx);

    /**
     * Get the [OverlayManager] for the given map view index.
     * The default index is -1.
     */
    OverlayManager getOverlayManager(int idx);

    /**
     * Get the map view. The default index is -1.
     */
    MapView getMapView(int idx);

    /**
     * Set the given [LayerInfo] as tile overlay for the given index.
     *
     * @return Flag if the operation was successful or not
     */
    boolean setTiledOverlay(LayerDatabase.LayerInfo layerInfo, int absoluteIdx);

    /**
     * Set the given [LayerInfo] as base layer for the given index.
     */
    boolean setBaseLayer(LayerDatabase.LayerInfo layerInfo, int absoluteIdx);

    /**
     * Remove view.
     *
     * @param idx The index to remove.
     */
    void removeView(int idx);

    /**
     * Select the view with the given index.
     */
    void selectView(int idx);

    public abstract static class MapViewDefaults {

        /**
         * Same dispatch for the view itself as for the overlay manager below.
         */
        public static MapView getMapView(MapViewManager manager, int idx, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapView");
            else {
                int viewIdx;
                // Example: mask 1 with idx 3 calls getMapView(-1), and mask 0 calls getMapView(3).
                if ((mask & 1) != 0) viewIdx = -1;
                else viewIdx = idx;

                return manager.getMapView(viewIdx);
            }
        }

        /**
         * Bit 1 swaps idx for -1, the default index documented on getOverlayManager.
         */
        public static OverlayManager getOverlayManager(MapViewManager manager, int idx, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getOverlayManager");
            else {
                int viewIdx;
                if ((mask & 1) != 0) viewIdx = -1;
                else viewIdx = idx;

                return manager.getOverlayManager(viewIdx);
            }
        }

        /**
         * The index is the second argument, so bit 2 flags it, not bit 1.
         */
        public static boolean setBaseLayer(MapViewManager manager, LayerDatabase.LayerInfo layerInfo, int absoluteIdx, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setBaseLayer");
            else {
                int viewIdx;
                // Mask 3 still passes layerInfo unchanged; only the index becomes -1, because no
                // helper ever replaces the layer.
                if ((mask & 2) != 0) viewIdx = -1;
                else viewIdx = absoluteIdx;

                return manager.setBaseLayer(layerInfo, viewIdx);
            }
        }

        /**
         * Forwards to setTiledOverlay despite the longer name, using the same bit-2 rule as
         * setBaseLayer.
         */
        public static boolean setTiledOverlayFromLayerInfo(MapViewManager manager, LayerDatabase.LayerInfo layerInfo, int forMapViewIdx, int mask, Object superCall) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setTiledOverlayFromLayerInfo");
            else {
                int viewIdx;
                if ((mask & 2) != 0) viewIdx = -1;
                else viewIdx = forMapViewIdx;

                return manager.setTiledOverlay(layerInfo, viewIdx);
            }
        }
    }
}
