/*
 * Registers a resolve entry in Robolectric's package manager so that the billing bind intent,
 * aimed at the store package, resolves to that package's billing service. Install it before the
 * launch that checks for billing.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import org.robolectric.Shadows.shadowOf

/** Makes the host device one that has the store app with its billing service (a property of the device). */
object StoreApp {
    fun install(ctx: Context) {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val info = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply {
                packageName = "com.android.vending"
                name = "com.android.vending.billing.InAppBillingService"
            }
        }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(intent, info)
    }
}
