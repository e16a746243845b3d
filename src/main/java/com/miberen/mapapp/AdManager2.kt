/*
 * Wraps the Google Mobile Ads SDK and the User Messaging Platform behind AdHelper: consent is
 * requested first, then banners are inflated per activity and interstitials are loaded and shown.
 * Banner views are kept in a map keyed by activity, so the pause, resume and destroy hooks can
 * find that activity's banner and reload, resume or destroy it. Interstitial state is the pair
 * interstitialAd and adReady, and loadInterstitial must succeed before showInterstitial can return
 * true.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewStub
import androidx.annotation.LayoutRes
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Helper class for ads.
 *
 * @param admobInterstitialKey AdMob ad unit id of the interstitial ad.
 */
class AdManager2(
    ctx: Context,
    id: Int,
    private val admobInterstitialKey: String
) : AdHelper(id) {


    /**
     * Last interstitial that loaded successfully; it stays set after being shown, and adReady
     * alone decides whether it may be shown.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adReady = false
    /**
     * One banner per activity; entries are added in inflateBanner and removed only in
     * destroyAdView.
     */
    private val adViews = HashMap<Activity, AdView>()

    // Initialize the Mobile Ads SDK.
    init {
        MobileAds.initialize(ctx.applicationContext) { _ -> }
    }

    override fun requestConsent(activity: Activity, cb: (AdHelper.Result) -> Unit) {
        val ctx = activity.applicationContext

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(ctx)

        // On success the consent form is shown only if the UMP state requires it, and the callback
        // gets a true result once canRequestAds() allows ad requests; if the update fails, the
        // error code and message go to the callback as a false result.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) {
                        val msg = String.format("%s: %s", formError.errorCode, formError.message)
                        cb(AdHelper.Result(false, msg))
                    }
                    if (consentInformation.canRequestAds()) {
                        cb(AdHelper.Result(true))
                    }
                }
            },
            { err ->
                val msg = String.format("%s: %s", err.errorCode, err.message)
                cb(AdHelper.Result(false, msg))
            })
    }

    override fun destroyAdView(activity: Activity) {
        super.destroyAdView(activity)

        adViews[activity]?.let {
            it.destroy()
            adViews.remove(activity)
        }
    }

    override fun getLabel(ctx: Context): String {
        return ctx.getString(R.string.prov_adid_admob)
    }

    override fun resumeAdView(activity: Activity) {
        super.resumeAdView(activity)

        // Only a banner that is currently shown is resumed; one hidden after a failed load is left
        // alone here.
        adViews[activity]?.let {
            if (it.isShown) {
                resumeBanner(activity, it)
            }
        }
    }

    override fun inflateBanner(
        activity: Activity,
        viewStub: ViewStub,
        @LayoutRes layoutRes: Int, cb: AdHelper.Callback?
    ) {
        // Add an AdView to the stub container.
        viewStub.setLayoutResource(layoutRes)
        val adView = viewStub.inflate() as AdView

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Without a callback no listener is set, so load failures neither retry nor hide the view.
        if (cb != null) {
            // Set the adapters ad listener.
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // The callback decides whether another attempt is allowed; the view is hidden
                    // either way, and that GONE state is what pauseAdView checks to reload it.
                    if (cb.canRetry()) {
                        retryBanner(activity, adView, cb)
                    }
                    adView.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    cb.onLoaded(adView)
                }
            }
        }

        // Start loading the ad in the background.
        adView.loadAd(adRequest)

        adViews[activity] = adView
    }

    override fun loadInterstitial(activity: Activity) {
        // Cleared first so showInterstitial returns false until this new load succeeds; a failed
        // load leaves it false.
        adReady = false

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
            activity,
            admobInterstitialKey,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(p0: InterstitialAd) {
                    interstitialAd = p0
                    adReady = true
                }

                override fun onAdFailedToLoad(p0: LoadAdError) {
                    Log.i(AdManager2::class.java.name, "(onAdFailedToLoad()")
                }
            }
        )
    }

    override fun showInterstitial(activity: Activity): Boolean {
        var result = false
        // A true result means show was called; the flag is cleared so the same ad is not shown
        // again without another loadInterstitial.
        if (adReady) {
            interstitialAd?.show(activity)
            adReady = false
            result = true
        }
        return result
    }

    override fun pauseAdView(activity: Activity) {
        super.pauseAdView(activity)

        adViews[activity]?.let {
            // A banner hidden by onAdFailedToLoad is reloaded when the activity pauses.
            if (it.visibility == View.GONE) {
                reloadBanner(activity, it)
            }
        }
    }
}
