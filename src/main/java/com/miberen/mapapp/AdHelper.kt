/*
 * Adapts the generic AdController banner calls to an ads SDK and its consent library.
 * canShowBanner asks the consent information whether ads may be requested; the controller's banner
 * callback is wrapped into this class's Callback before the subclass inflates its banner; loading,
 * resuming and destroying the ad view map onto the open lifecycle hooks. Consent comes first:
 * start only calls requestConsent, whose Result tells the caller whether to fall back.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewStub
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.ump.UserMessagingPlatform

/**
 * The ads of the free version on top of [AdController]: the consent request, SDK banners in a view stub and
 * interstitials. The ads SDK loads and shows them; subclasses name the ad network.
 */
abstract class AdHelper(bannerLayoutId: Int) : AdController(bannerLayoutId) {

    /** The outcome of the consent request; where ads can't be requested the caller may fall back to its own promo. */
    class Result(private val adsAllowed: Boolean, private val message: String? = null) {
        fun getMessage(): String? = message

        /**
         * adsAllowed false means a fallback is requested; the message may be null either way.
         */
        fun isFallbackRequested(): Boolean = !adsAllowed
    }

    /** Told when an SDK banner loaded, and asked whether a failed one is to be loaded again. */
    interface Callback {
        fun canRetry(): Boolean

        fun onLoaded(view: View)
    }

    abstract fun requestConsent(activity: Activity, cb: (Result) -> Unit)

    /** Asks for consent, then reports whether ads may be shown. */
    fun start(activity: Activity, cb: (Result) -> Unit) = requestConsent(activity, cb)

    abstract fun getLabel(ctx: Context): String

    abstract fun inflateBanner(activity: Activity, viewStub: ViewStub, layoutRes: Int, cb: Callback?)

    abstract fun loadInterstitial(activity: Activity)

    abstract fun showInterstitial(activity: Activity): Boolean

    open fun pauseAdView(activity: Activity) {}

    open fun resumeAdView(activity: Activity) {}

    open fun destroyAdView(activity: Activity) {}

    /** The pro version was bought: the ad view goes. */
    fun onProVersionBought(activity: Activity) = destroyAdView(activity)

    protected fun retryBanner(activity: Activity, adView: AdView, cb: Callback) {
        // Each retry sends a fresh request; nothing is loaded for a finishing activity.
        if (!activity.isFinishing) adView.loadAd(AdRequest.Builder().build())
    }

    protected fun reloadBanner(activity: Activity, adView: AdView) {
        // The view is shown again before the new request is sent.
        adView.visibility = View.VISIBLE
        adView.loadAd(AdRequest.Builder().build())
    }

    protected fun resumeBanner(activity: Activity, adView: AdView) = adView.resume()

    override fun getBannerTitle(ctx: Context): String = getLabel(ctx)

    override fun canShowBanner(activity: Activity): Boolean =
        UserMessagingPlatform.getConsentInformation(activity).canRequestAds()

    override fun inflateBanner(activity: Activity, viewStub: ViewStub, layoutId: Int, callback: BannerCallback?) {
        // A null controller callback passes null; otherwise canRetry asks shouldShow and onLoaded
        // hands the view to onBannerInflated.
        inflateBanner(activity, viewStub, layoutId, callback?.let {
            object : Callback {
                override fun canRetry() = it.shouldShow()

                override fun onLoaded(view: View) = it.onBannerInflated(view)
            }
        })
    }

    /**
     * A loaded banner resumes the ad view through the open hook.
     */
    override fun onBannerLoaded(activity: Activity) = resumeAdView(activity)

    /**
     * No extra data is attached: the callback always receives null.
     */
    override fun attachBannerData(activity: Activity, callback: (v: View?) -> Unit) = callback(null)
}
