package com.miberen.mapapp

import geo2.GeoPoint

/**
 * This is a filter that will always accept.
 *
 */
class AlwaysAcceptFilter : BoundsFilter {

    override fun accept(longitude: Double, latitude: Double, reuseGP: GeoPoint): Boolean {
        // The point is filled even though nothing is rejected, since callers read it afterwards;
        // note latitude comes first.
        reuseGP.set(latitude, longitude)
        return true
    }
}
