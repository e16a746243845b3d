/*
 * Pairs billing product details with an optional purchase, with value equality and hashing over
 * both fields.
 */
package com.miberen.mapapp

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

class ProductPurchase(val productDetails: ProductDetails, val purchase: Purchase?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductPurchase) return false

        if (productDetails != other.productDetails) return false
        if (purchase != other.purchase) return false

        return true
    }

    override fun hashCode(): Int {
        var result = productDetails.hashCode()
        // A null purchase adds 0 to the hash, which matches equals treating two null purchases as
        // equal.
        result = 31 * result + (purchase?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // With no purchase this prints "null" after the arrow.
        return productDetails.toString() + " -> " + purchase?.toString()
    }
}
