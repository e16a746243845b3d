package com.miberen.mapapp;

import geo2.GeoPoint;

/**
 * Interface to filter an item based on a location.
 */
public interface BoundsFilter {

    /**
     * Apply the filter criteria and return the result.
     *
     * @param lon  the longitude.
     * @param lat  the latitude.
     * @param item the item to decide if it should be accepted or not.
     * @return true if the item should be accepted. Otherwise false.
     */
    boolean accept(double lon, double lat, GeoPoint item);
}
