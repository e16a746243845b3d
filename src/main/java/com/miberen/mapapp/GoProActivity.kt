/*
 * Opens the store listing for this app's base package, then finishes at once whether or not the
 * launch worked. Amazon builds use a web link; all others use a market link.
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
 * Takes the user to the store view on their device.
 *
 */
class GoProActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            var url =
                if (AppFlavor.INSTANCE.store === StoreType.AMAZON) {
                    "https://www.amazon.com/gp/mas/dl/android?p="
                } else {
                    "market://details?id="
                }

            var packageName = applicationContext.packageName
            // indexOf finds the first ".free", and everything from it on is cut: "a.b.free"
            // becomes "a.b", and "a.b.free.x" also becomes "a.b".
            val idx = packageName.indexOf(".free")
            if (idx != -1) {
                packageName = packageName.substring(0, idx)
            }
            url += packageName
            val uri = Uri.parse(url)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // Any failure, such as no installed app handling the uri, is logged and shown as a
            // toast instead of crashing.
            Logger.logException(e)
            Toast.makeText(this, e.toUserMessage(), Toast.LENGTH_SHORT).show()
        }

        finish()
    }
}
