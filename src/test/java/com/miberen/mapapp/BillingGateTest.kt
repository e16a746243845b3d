package com.miberen.mapapp

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingGateTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun billingNeedsTheStoresBillingService() {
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
        for (i in 0 until 50) {
            if (result != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(MapOverlay.OverlayResult.ResultStatus.FALLBACK, result?.state)
        assertFalse(overlay.isLicensed(app))
        assertFalse(overlay.isEnabled(app, 256))
        assertTrue(PurchaseStore.getInstance(app).getOwnedSkus().isEmpty())
    }
}
