package com.miberen.mapapp

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the listeners registered in this process that a stored waypoint was changed.
 */
object WaypointBroadcaster {

    fun interface WaypointChangeListener {
        fun onWaypointChanged(id: Long)
    }

    private val listeners = CopyOnWriteArrayList<WaypointChangeListener>()

    fun addListener(listener: WaypointChangeListener) {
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
}
