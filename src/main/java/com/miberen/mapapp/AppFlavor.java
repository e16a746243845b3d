/*
 * Singleton that exposes the app's store type from a private static field, which is set only by
 * its own initializer.
 */
package com.miberen.mapapp;

/**
 * To hold and provide information about the app flavor.
 */
public final class AppFlavor {
    public static final AppFlavor INSTANCE = new AppFlavor();

    public final StoreType getStore() {
        return AppFlavor.store;
    }

    public static final int MAX_STORES = 8;

    private static StoreType store = StoreType.GOOGLE;

    private AppFlavor() {
    }
}
