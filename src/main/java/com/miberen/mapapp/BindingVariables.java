package com.miberen.mapapp;

/**
 * The ids of the bindable properties and binding variables (the data-binding BR fields) that the editor view model
 * notifies and the hand-written bindings of app.ui.databinding observe; 0 stands for all properties.
 */
public final class BindingVariables {
    public static final int _all = 0;
    public static final int baseUrl = 1;
    public static final int cachable = 2;
    public static final int extIndex = 3;
    public static final int layerName = 4;
    public static final int localCacheName = 5;
    public static final int overlay = 6;
    public static final int ready = 7;
    public static final int selectedIndex = 8;
    public static final int termsAccepted = 9;
    public static final int termsText = 10;
    public static final int termsVisible = 11;
    public static final int urlSuffix = 12;
    public static final int viewModel = 13;
    public static final int visibility = 14;

    private BindingVariables() {
    }
}
