/*
 * Adds ad start-up, a chance-based banner prompt and pro-version purchase handling to
 * TileMapActivity. When ads are enabled, attachMapView either starts the ad controller, whose
 * fallback request leads to the banner prompt, or goes straight to the prompt. For users without
 * pro, it observes the pro-bought live data; a confirmed purchase updates the navigation drawer
 * and the overlay delegate and shows a delayed thank-you toast.
 */
package com.miberen.mapapp

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import android.widget.Toast
import app.geo.DialogHelper
import app.geo.Logger

/**
 * Base class for purchase/billing aware activities
 *
 */
abstract class PurchaseAwareActivity : TileMapActivity() {

    override fun onChoiceSelected(requestCode: Int, resultCode: Int, data: Intent?) {
        // results for this request code are not passed on
        if (requestCode != 4568747) {
            super.onChoiceSelected(requestCode, resultCode, data)
        }
    }

    override fun attachMapView(main: RelativeLayout) {
        if (getSettings().isAdEnabled()) {
            if (promoEnabled) {
                val adController = MapAppSpecificsProvider.getSpecifics(this).getAdController(this)
                // The result's message is only logged. A fallback request falls through to the
                // chance-based banner, and no ad controller means nothing is shown.
                adController?.start(this) { r ->
                    r.getMessage()?.let {
                        Logger.logDebug(it)
                    }
                    if (r.isFallbackRequested()) {
                        maybeShowRatingPrompt()
                    }
                }
            } else {
                maybeShowRatingPrompt()
            }
        }

        if (!getSettings().isProVersion()) {
            val liveData = getSettings().getProVersionBoughtLiveData()
            // The observer is tied to this activity's lifecycle. It acts only when the flag is
            // true and the settings also report pro.
            liveData.observe(this@PurchaseAwareActivity) { b ->
                if (b && getSettings().isProVersion()) {
                    handleProVersionBought()
                    // Resetting the flag to false makes the handler run once per purchase signal
                    // rather than again on the next emission or redelivery.
                    getSettings().getProVersionBoughtLiveData().value = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates the navigation drawer and the ad controller once the pro version was bought
     * and shows a thank-you message a second later.
     */
    private fun handleProVersionBought() {
        Logger.logInfo("handleProVersionBought")
        // The drawer and overlay changes are posted to the UI thread, because the live-data
        // observer's thread is not assumed here.
        runOnUiThread {
            getNavigationDrawer()?.removeSessionItem()
            val adController = getOverlayDelegate()
            adController?.onProVersionBought(this)
        }

        // The one-second delay lets the UI changes above apply before any open dialog is dismissed
        // and the toast shows.
        getRootView().postDelayed({
            DialogHelper.dismissDialog(this)
            Toast.makeText(this, R.string.thanks_for_buy_pro, Toast.LENGTH_LONG).show()
        }, 1000)
    }

    /**
     * Calls initBanner() with the probability given by the app specifics.
     */
    private fun maybeShowRatingPrompt() {
        val prob = MapAppSpecificsProvider.getSpecifics(this)
        val rng = Math.random()
        // Math.random returns a value in [0, 1). With a probability of 0.3, initBanner runs on
        // about 30% of calls; with 1.0 it runs every time.
        if (rng <= prob.getBannerProbability()) {
            initBanner()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private val promoEnabled = true

    companion object
}
