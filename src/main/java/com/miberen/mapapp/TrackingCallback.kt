package com.miberen.mapapp

import android.location.Location
import android.os.IInterface
import app.navigation.NavigationState
import geo2.GeoPoint
import geo2.Orientation

/**
 * Listener a client registers on the tracking service binder to receive fixes, state changes and navigation updates.
 */
interface TrackingCallback : IInterface {

    /** A fix or, with a null location, an orientation-only update. */
    fun onLocation(location: Location?, orientation: Orientation?)

    /** A fix after processing; [wasLogged] tells whether it was written to the track. */
    fun onLocationProcessed(location: Location?, orientation: Orientation?, wasLogged: Boolean)

    /** The service state bits changed from [oldState] to [newState]. */
    fun onStateChanged(newState: Int, oldState: Int)

    /** A recorded track was finished and stored under [trackId]. */
    fun onTrackFinished(trackId: Long)

    /** The navigation state was updated. */
    fun onNavigationState(navigationState: NavigationState)

    /** The next point of the route to reach. */
    fun onNextRoutePoint(nextStop: GeoPoint)
}
