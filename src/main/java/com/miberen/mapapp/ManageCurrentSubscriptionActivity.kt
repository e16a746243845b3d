/*
 * Opens the store's subscription management page for the current product and then closes. On the
 * Google store with a non-null product title, it launches a view intent whose URL carries that id
 * and the app's package name. Otherwise it shows an error toast.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import res.StringRes

class ManageCurrentSubscriptionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val adManager = MapAppSpecificsProvider.getSpecifics(this)
        val overlay = adManager.getOverlay(application)
        val productId = overlay.title
        val shown = AppFlavor.INSTANCE.store == StoreType.GOOGLE && productId != null // currently only a google/play thing
        if (shown) {
            val url =
                "https://play.google.com/store/account/subscriptions?sku=${productId}&package=$packageName"
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }.also {
                startActivity(it)
            }
        } else {
            Toast.makeText(this, StringRes.error, Toast.LENGTH_SHORT).show()
        }

        // Called in both branches, so the activity shows no screen of its own.
        finish()
    }
}
