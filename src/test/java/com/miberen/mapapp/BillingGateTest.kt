package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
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

    private fun installStoreBilling() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val info = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.android.vending"; name = "com.android.vending.billing.InAppBillingService" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, info)
    }

    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        val overlay = BillingSetup.getOrCompute(app)
        assertFalse(overlay.isPro(app))
        installStoreBilling()
        assertTrue(overlay.isPro(app))
        var result: MapOverlay.OverlayResult? = null
        overlay.initialize(app) { result = it }
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (result != null) break
            Thread.sleep(100)
        }
        println("RESULT " + result?.state + " " + result?.value)
        assertEquals(MapOverlay.OverlayResult.ResultStatus.FALLBACK, result?.state)
        assertFalse(overlay.isLicensed(app))
    }
}
