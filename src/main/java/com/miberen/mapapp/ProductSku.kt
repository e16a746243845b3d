package com.miberen.mapapp

/**
 * Represents a Product SKU
 *
 */
class ProductSku
/**
 * Default constructor
 *
 * @param sku the product id
 */
    (val sku: String, val isConsumable: Boolean, val isRecurring: Boolean = false)
