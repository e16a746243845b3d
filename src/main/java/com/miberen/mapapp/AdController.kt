package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import ads.AnimIds
import ads.BannerLayoutIds

/**
 * Defines what is needed to inflate (or remove) an advertisement banner.
 */
abstract class AdController protected constructor(private val bannerLayoutId: Int) {

    /**
     * dismissible and message are carried as given. Nothing here reads them.
     */
    class BannerInfo(val dismissible: Boolean, val message: String? = null)

    /**
     * Defines what is needed for callbacks when a banner is inflated.
     */
    abstract class BannerCallback {

        /**
         * Called as soon as the banner was inflated.
         *
         * @param bannerRootView the root view of the banner container.
         */
        abstract fun onBannerInflated(bannerRootView: View)

        /**
         * Decides if the banner should be shown.
         *
         * @return should show banner?
         */
        abstract fun shouldShow(): Boolean

        /**
         * Called when the banner is clicked.
         */
        abstract fun onBannerClicked()
    }

    /**
     * Get the title for the banner.
     */
    abstract fun getBannerTitle(ctx: Context): String

    /**
     * Check if a banner can be shown.
     *
     * @param activity the current UI context.
     * @return can show a banner?
     */
    abstract fun canShowBanner(activity: Activity): Boolean

    /**
     * Inflate the given [viewStub] with the ad banner view.
     *
     * @param activity the current UI context.
     * @param viewStub the stub to inflate.
     * @param callback callback called after the banner was inflated.
     */
    abstract fun inflateBanner(activity: Activity, viewStub: ViewStub, layoutId: Int, callback: BannerCallback?)

    /**
     * Called once the banner was loaded.
     *
     * @param activity the current UI context.
     */
    abstract fun onBannerLoaded(activity: Activity)

    /**
     * Show the banner ad view.
     *
     * @param activity the current UI context.
     * @param viewStub the stub to be used for injecting the ad view.
     * @param callback the [BannerCallback] to be called after banner was inflated.
     */
    fun loadBannerIntoStub(activity: Activity, viewStub: ViewStub, callback: BannerCallback? = null) {
        // The layout id always comes from the constructor, so subclasses choose it once.
        inflateBanner(activity, viewStub, bannerLayoutId, callback)
    }

    /**
     * Attach data needed to the banner.
     *
     * @param activity the UI context.
     * @param callback the 'ad' data callback.
     */
    abstract fun attachBannerData(activity: Activity, callback: (v: View?) -> Unit)

    /**
     * Inflate a banner-ad-view over [bannerRootView].
     *
     * @param activity the UI context
     * @param bannerRootView the view that is to be replaced by the banner view container.
     * @param callback the callback for the inflated banner
     */
    protected fun inflateBannerIntoView(activity: Activity, bannerRootView: View?, callback: BannerCallback?) {
        // A null root means nothing is inflated, bannerView is unchanged and the callback is not
        // called.
        bannerRootView ?: return

        // The root must sit in a ViewGroup, otherwise this cast throws. It is removed first so the
        // banner takes its place in the same parent.
        val bannerParent = bannerRootView.parent as ViewGroup
        bannerParent.removeView(bannerRootView)

        // The banner is inflated without attaching, so v is the banner view itself, and is then
        // added to bannerParent. So v, the click target and bannerView are the banner.
        val v = activity.layoutInflater.inflate(BannerLayoutIds.bannerLayout, bannerParent, false)
        bannerParent.addView(v)
        bannerParent.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Any click on the banner reports onBannerClicked.
        v.setOnClickListener {
            callback?.onBannerClicked()
        }
        bannerView = v

        callback?.onBannerInflated(v)
    }

    /**
     * Show a previously hidden ad-banner.
     *
     * @param activity the current UI context.
     */
    open fun showHiddenBanner(activity: Activity) {
        val v = bannerView
        // Only a banner set to GONE, as hideBannerAnimated does, is shown again.
        if (v != null && v.visibility == View.GONE) {
            showBannerAnimated(activity, v)
        }
    }

    /**
     * Hide the banner if it is shown.
     *
     * @param activity the current UI context.
     */
    open fun hideIfShown(activity: Activity) {
        val v = bannerView
        // isShown is false if the view or any ancestor is not visible or it is detached, so the
        // slide-out is then skipped.
        if (v != null && v.isShown) {
            hideBannerAnimated(activity, v)
        }
    }

    protected fun showBannerAnimated(ctx: Context, v: View) {
        val slideInAnimation = AnimationUtils.loadAnimation(ctx, AnimIds.bannerIn)
        v.startAnimation(slideInAnimation)
        // Visibility is set immediately, so the slide-in plays on a visible view.
        v.visibility = View.VISIBLE
    }

    protected fun hideBannerAnimated(ctx: Context, v: View) {
        val slideOutAnimation = AnimationUtils.loadAnimation(ctx, AnimIds.bannerOut)
        // The view stays visible while sliding out and becomes GONE only when the animation ends.
        slideOutAnimation.setAnimationListener(HideOnAnimationEndListener(v))
        v.startAnimation(slideOutAnimation)
    }

    /**
     * Get rid of banner view.
     *
     * @param activity the current UI context.
     */
    open fun hideBanner(activity: Activity) {
        bannerView?.let {
            it.visibility = View.GONE
            val p = it.parent as ViewGroup?
            p?.removeView(it)
            p?.requestLayout()
            // Once cleared, showHiddenBanner and hideIfShown do nothing until a banner is inflated
            // again.
            bannerView = null
        }
    }

    fun clearState() {

    }

    fun release() {

    }

    private var bannerView: View? = null

    private class HideOnAnimationEndListener(private val view: View) : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {
        }

        override fun onAnimationStart(animation: Animation) {
        }

    }
}
