/*
 * Supplies this app's answers to the shared app-specifics contract. These are fixed values for the
 * activity class and store package, the billing overlay, the consent information, the offered
 * reprojection codes, and an ad controller that is built lazily and discarded by reset.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import com.google.android.ump.UserMessagingPlatform

/**
 * The specifics of this app, which [MapAppSpecificsProvider] finds by its package name: the main map activity,
 * the Play billing overlay, AdMob ads with the consent of the user, and the in-app review of [ReviewPrompt].
 */
class MapappMapAppSpecifics : ReviewPrompt() {

    private var adHelper: AdHelper? = null

    override val mainActivityClass = MainMapActivity::class.java

    override val storePackage = "com.miberen.mapapp"

    override fun getOverlay(app: Application): MapOverlay = BillingSetup.getOrCompute(app)

    override fun getConsentState(ctx: Context): Any? = UserMessagingPlatform.getConsentInformation(ctx)

    override fun getPlaceholderBases(app: Application): List<PlaceholderBase>? = null

    /**
     * Offers every table code that the CRS support handles, except 4326, which is left out of the
     * list.
     */
    override fun epsgCodes(): List<Int> = CrsSupport.TABLE_CODES.filter { it != 4326 && CrsSupport.getInstance().isSupported(it) }

    override fun setup(ctx: Context) {
        // Builds the billing overlay at setup, so later getOverlay calls find it already computed.
        getOverlay(ctx.applicationContext as Application)
    }

    override fun reset() {
        adHelper = null
    }

    override fun getAdController(ctx: Context): AdHelper =
        adHelper ?: AdManager2(ctx, R.layout.ad_banner, ctx.getString(R.string.admob_interstitial_id)).also { adHelper = it }

    override fun getBannerProbability(): Double = 0.3
}
