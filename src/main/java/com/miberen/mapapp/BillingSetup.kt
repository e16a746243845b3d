/*
 * Configures the in-app billing feature manager for this app. The private constructor passes the
 * application, a licence key, three integer arguments, a price map and the SKU list to
 * GoogleIabFeatureManager. The companion object is a LazyValue built from the constructor
 * reference, and it supplies the instance. The key and the SKU ids are stored as encoded strings,
 * and XorDecryptor turns them back into text while the superclass arguments are evaluated.
 */
package com.miberen.mapapp

import android.app.Application
import app.geo.Logger as ErrorLogger

/**
 * The Google Play Billing feature setup
 *
 *
 * The licence key and the SKUs are encrypted.
 *
 */
class BillingSetup private constructor(app: Application) :
    GoogleIabFeatureManager(
        app,
        getLicenseKey(),
        0,
        0,
        2345,
        buildSkuPrices(),
        buildSkus()
    ) {

    companion object : LazyValue<BillingSetup>(::BillingSetup) {

        private fun getLicenseKey(): String {
            return try {
                val ek =
                    "IzwlLDwGLzsuCR4dBh4FKUwbXjctPzAqLzQjLTQ9VjQhJzwuLRInLTQ9KzQWGgFYJj4UKBgAISRVNCAbVyIZOkM8Vz8rIBIaWDQZQTNdV0MfDzAmAUxaJUQYCRs/RS8AWzoZWzQ1PxBDRTkIDT80BCYgBRg6JVoLFAUNFgNHPEMbIxAnD0MuWiUPXBtHCUBHFCxYDQEGXUc4GC9YNhctLT4gDzgKOCM7FCEvGzJcLEY6FCwDVzEuCxIgHDwuXDkgCBgkHQIoPjcjGzgjWF48PRYnOgwLHRQlPg1DWRIAJB45Ijg+BTgcKw0+FxEFO1oZOTM0Lw8pOh4ZDRkdAEcGKiJYXBAOCQQBOxoBXwEnXTkpOSRdHx8OPCQnVxEBNy0JXCYtBx8kCjpdAh0ECTpYPz0KPQEvJzIrFhg1AwY7OAxDODQJFiMPJCcoJABZOyA2AAcNNgwYNBtcVwICC0Q8XUU+Pj4iKDkmXhM9Gw9UFz9YHxEaJR85OwFaQSEPNwEiJgIlKjQ9Lzc="
                // The !! turns a null decode result into a NullPointerException, which the catch
                // below handles.
                XorDecryptor.xorDecrypt(
                    ek, "null"
                )!!
            } catch (e: Exception) {
                // A failure while decoding is logged and an empty string is returned instead of
                // throwing, so construction still goes ahead.
                ErrorLogger.logException(e)
                ""
            }
        }

        /**
         * Builds the SKU list
         */
        private fun buildSkus(): List<ProductSku> {
            // These are encoded SKU ids, and each one is decoded through XorDecryptor whenever the
            // list is built.
            val ek1 = "Ch4cGCoNXww="
            val ek2 = "Ch4cGCoDGhM="
            // The first SKU is marked consumable and recurring. The second is non-consumable and
            // takes the default non-recurring flag.
            return listOf(
                ProductSku(
                    XorDecryptor.xorDecrypt(
                        ek1, "null"
                    ), true, true
                ),
                ProductSku(
                    XorDecryptor.xorDecrypt(
                        ek2, "null"
                    ), false
                )
            )
        }

        /**
         * Builds the SKU prices for all SKUs of [buildSkus].
         *
         */
        private fun buildSkuPrices(): HashMap<ProductSku, Int> {
            val result = HashMap<ProductSku, Int>()
            // This calls buildSkus again, so the keys are new ProductSku instances that are
            // separate from the list passed to the superclass.
            for (sku in buildSkus()) {
                // Every SKU gets the same value as the superclass's fifth argument.
                result[sku] = 2345
            }
            return result

        }
    }
}
