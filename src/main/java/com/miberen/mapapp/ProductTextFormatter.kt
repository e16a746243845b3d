/*
 * Builds a billing library product entry: the sku string is the product id, recurring products are
 * queried as subscriptions, and all others as one-time in-app products.
 */
package com.miberen.mapapp

import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.QueryProductDetailsParams

/** Turns a [ProductSku] into the product entry of a product details query. */
object ProductTextFormatter {

    fun format(sku: ProductSku): QueryProductDetailsParams.Product =
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku.sku)
            .setProductType(if (sku.isRecurring) ProductType.SUBS else ProductType.INAPP)
            .build()
}
