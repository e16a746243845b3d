package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The app specific parts (main activity, billing overlay, ads and consent), one concrete subclass per app, loaded by
 * [MapAppSpecificsProvider].
 */
abstract class AdManager {

    /** The main map activity the start activity launches. */
    abstract val mainActivityClass: Class<out Activity>

    /** The billing overlay that tells which features are purchased. */
    abstract fun getOverlay(app: Application): MapOverlay

    /** The names other screens give [getOverlay]. */
    fun getMapOverlay(app: Application): MapOverlay = getOverlay(app)

    fun getInitializer(app: Application): MapOverlay = getOverlay(app)

    fun createInitializer(app: Application): MapOverlay = getOverlay(app)

    fun getAppInitializer(app: Application): MapOverlay = getOverlay(app)

    /** The names other screens give [getAdController]. */
    fun resolveSpecifics(ctx: Context): AdHelper? = getAdController(ctx)

    fun createAdHelper(ctx: Context): AdHelper? = getAdController(ctx)

    /** The ads of the free version, or null where the app shows none. */
    abstract fun getAdController(ctx: Context): AdHelper?

    /** How likely the rating prompt shows when no ad is shown, from 0 to 1. */
    abstract fun getBannerProbability(): Double

    /** Whether the in-app review may be asked for. */
    abstract val isEnabled: Boolean

    /** Asks the store for the in-app review flow; [cb] tells whether it was launched. */
    abstract fun requestReview(activity: Activity, cb: (result: Boolean) -> Unit)

    /** The modules listed in the app's status screen. */
    abstract fun createModules(app: Application): Array<ComponentLifeCycleAware<*>>?

    /** The ads consent state, or null where no consent is needed. */
    abstract fun getConsentState(ctx: Context): Any?

    /** Placeholder bases that are still to be set up; null or empty when there are none. */
    abstract fun getPlaceholderBases(app: Application): List<PlaceholderBase>?

    /** Sets up the app specific parts at start. */
    abstract fun setup(ctx: Context)

    /** Releases what [setup] and the overlays hold. */
    abstract fun reset()
}

/** The name the billing code gives the same type. */
typealias BillingComponent = AdManager

/** The name the billing code gives [MapAppSpecificsProvider]. */
typealias BillingComponentProvider = MapAppSpecificsProvider
