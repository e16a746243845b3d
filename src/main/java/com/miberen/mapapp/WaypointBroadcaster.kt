/*
 * Keeps two in-process listener lists, one for waypoint changes and one for routes. When notified,
 * it calls each registered listener in turn on the caller's thread. Listeners are held strongly
 * until they are removed.
 */
package com.miberen.mapapp

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the listeners registered in this process that a stored waypoint was changed.
 */
object WaypointBroadcaster {

    fun interface WaypointChangeListener {
        fun onWaypointChanged(id: Long)
    }

    /**
     * A listener may add or remove itself during a notification: the loop walks the list as it
     * stood when the loop began, so such a change takes effect only from the next notification.
     */
    private val listeners = CopyOnWriteArrayList<WaypointChangeListener>()

    fun addListener(listener: WaypointChangeListener) {
        // addIfAbsent keeps a listener that registers twice from being called twice; a single
        // remove then unregisters it.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: WaypointChangeListener) {
        listeners.remove(listener)
    }

    fun notifyWaypointChanged(id: Long) {
        for (l in listeners) {
            l.onWaypointChanged(id)
        }
    }

    /** Hears of a route just drawn or calculated on the map, before it is stored. */
    fun interface RouteListener {
        fun onRoute(route: geo2.RouteResult)
    }

    private val routeListeners = CopyOnWriteArrayList<RouteListener>()

    fun addRouteListener(listener: RouteListener) {
        routeListeners.addIfAbsent(listener)
    }

    fun removeRouteListener(listener: RouteListener) {
        routeListeners.remove(listener)
    }

    fun broadcastRoute(route: geo2.RouteResult) {
        for (l in routeListeners) {
            l.onRoute(route)
        }
    }
}
