/*
 * Kinds of app store a build can target, as returned by AppFlavor.getStore.
 */
package com.miberen.mapapp;

public enum StoreType {
    GOOGLE,
    AMAZON,
    HUAWEI
}
