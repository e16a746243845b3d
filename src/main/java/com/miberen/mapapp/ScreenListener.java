/*
 * Callback receiving a ProductPurchase result.
 */
package com.miberen.mapapp;

public interface ScreenListener {

    void onScreen(ProductPurchase result);
}
