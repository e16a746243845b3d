/*
 * Reports sign-in errors by showing the message as a long toast on the application context and
 * logging it at debug level.
 */
package com.miberen.mapapp

import android.content.Context
import android.widget.Toast
import app.geo.Logger

class ToastErrorHandler(ctx: Context): SignInListener {

    private val appContext = ctx.applicationContext

    override fun onError(errorCode: SignInListener.SignInError, s: String?) {
        Toast.makeText(appContext, s, Toast.LENGTH_LONG).show()
        Logger.logDebug(s)
    }
}
