/*
 * Gives access to the map view and receives notice when the chosen shape kind changes.
 */
package com.miberen.mapapp;

import geo2.ShapeItem;

/**
 * Interface to provide the current state of the map.
 */
public interface MapStateProvider {

    MapView getMapView();

    void onShapeKindChanged(ShapeItem.ShapeKind type);
}
