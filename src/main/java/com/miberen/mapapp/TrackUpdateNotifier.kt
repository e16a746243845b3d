/*
 * Wraps a context in a notifier whose single call sends a broadcast limited to this package.
 * from() keeps the application context, so a long-lived notifier holds no activity.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent

/**
 * Tells the app's screens that stored tracks changed (broadcast [ACTION_TRACKS_CHANGED] inside the app).
 */
class TrackUpdateNotifier private constructor(private val ctx: Context) {

    fun notifyChanged() {
        ctx.sendBroadcast(Intent(ACTION_TRACKS_CHANGED).setPackage(ctx.packageName))
    }

    companion object {
        const val ACTION_TRACKS_CHANGED = "com.miberen.mapapp.TRACKS_CHANGED"

        fun from(ctx: Context) = TrackUpdateNotifier(ctx.applicationContext)
    }
}
