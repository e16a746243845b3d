package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.geo.Logger.logException

/**
 * Helps binding to the [TrackingService].
 *
 * @param ctx Used to bind to the [TrackingService].
 * @param listener Listener to get feedback when the [TrackingService] was bound.
 */
class TrackingServiceBinder(private val ctx: Context, private val listener: ServiceBoundListener? = null) {

    var service: TrackingService.TrackingBinder? = null
        private set

    private var bound: Boolean = false

    private val connection = object: ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The cast only holds when the service runs in this process and returns its
            // TrackingBinder from onBind.
            service = binder as TrackingService.TrackingBinder
            bound = true
            listener?.onServiceBound(service!!)
        }

        // Called when the service process dies, not on unbind; the binding itself stays
        // registered.
        override fun onServiceDisconnected(className: ComponentName) {
            service = null
        }
    }

    init {
        // Binding starts as soon as the object is created, so service stays null until
        // onServiceConnected arrives asynchronously on the main thread.
        bound = ctx.bindService(Intent(ctx, TrackingService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbinds from the [TrackingService] if currently bound.
     */
    fun unbind() {
        // Skips unbinding when not bound, and bound is cleared even if unbindService throws,
        // so repeated calls are harmless.
        if (bound) {
            try {
                ctx.unbindService(connection)
            } catch (e: Exception) {
                logException(e)
            } finally {
                bound = false
            }
        }
    }

    interface ServiceBoundListener {

        /**
         * Called when the [TrackingService] was bound and the app can communicate with it through the [binder].
         *
         * @param binder The [TrackingService.TrackingBinder] to communicate with the [TrackingService]
         */
        fun onServiceBound(binder: TrackingService.TrackingBinder)

    }
}
