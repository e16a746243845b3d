/*
 * Checks that the billing overlay returned by BillingSetup.getOrCompute reports pro only once
 * StoreApp.install has run. With the store present but nothing bought, initialize reports FALLBACK
 * to its callback, and no licence, feature 256 and owned products follow.
 */
package com.miberen.mapapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingGateTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun billingNeedsTheStoresBillingService() {
        // Before the store is installed, isPro is false.
        val overlay = BillingSetup.getOrCompute(app)
        assertFalse(overlay.isPro(app))
        StoreApp.install(app)
        assertTrue(overlay.isPro(app))
    }

    @Test
    fun withNothingBoughtTheAppRunsAsTheFreeVersion() {
        StoreApp.install(app)
        val overlay = BillingSetup.getOrCompute(app)
        var result: MapOverlay.OverlayResult? = null
        overlay.initialize(app) { result = it }
        // initialize answers through the callback, so the looper runs up to 100 rounds until
        // result is set.
        MainMap.idleUntil(100) { result != null }
        assertEquals(MapOverlay.OverlayResult.ResultStatus.FALLBACK, result?.state)
        assertFalse(overlay.isLicensed(app))
        assertFalse(overlay.isEnabled(app, 256))
        assertTrue(PurchaseStore.getInstance(app).getOwnedSkus().isEmpty())
    }
}
