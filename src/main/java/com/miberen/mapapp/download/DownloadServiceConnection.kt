/*
 * Binds to ADownloadService as soon as it is constructed, using BIND_AUTO_CREATE, and records
 * whether the bind call was accepted. When the connection comes up, it hands the local binder to
 * the listener. unbind calls unbindService only while that flag is set, then clears it, so
 * repeated calls do nothing.
 */
package com.miberen.mapapp.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.geo.Logger

class DownloadServiceConnection(private val context: Context, private val listener: DownloadServiceListener?) {

    companion object

    interface DownloadServiceListener {
        fun onServiceBound(serviceBinder: ADownloadService.LocalBinder)
    }

    private var serviceBinder: ADownloadService.LocalBinder? = null
    private var bound = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The cast assumes the service returns its in-process LocalBinder. Any other binder
            // throws ClassCastException.
            val localBinder = binder as ADownloadService.LocalBinder
            serviceBinder = localBinder
            bound = true

            listener?.onServiceBound(localBinder)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            serviceBinder = null
        }
    }

    init {
        // False if the system refused the bind, in which case unbind skips unbindService.
        bound = context.bindService(Intent(context, ADownloadService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        // If bindService failed, unbindService is not called.
        if (bound) {
            try {
                context.unbindService(connection)
            } catch (e: Exception) {
                Logger.logException(e)
            } finally {
                // Cleared even when unbindService throws, so a second call does not try again.
                bound = false
            }
        }
    }
}
