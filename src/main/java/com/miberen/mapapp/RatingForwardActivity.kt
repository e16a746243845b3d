/*
 * Opens the store page for this package through a market: link and closes itself at once; when no
 * app can open the link, the error is logged and shown as a short toast instead.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.geo.Logger
import util.toUserMessage

/**
 * Takes the user to this app's page in the store, where it can be rated; has no screen of its own.
 */
class RatingForwardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: Exception) {
            Logger.logException(e)
            Toast.makeText(this, e.toUserMessage(), Toast.LENGTH_SHORT).show()
        }
        // Finishes on both paths, so the user never stays on this activity.
        finish()
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, RatingForwardActivity::class.java))
        }
    }
}
