/*
 * Collects a theme resource id and three drawable ids as mutable public statics.
 */
package com.miberen.mapapp;

public abstract class IconRes {
    public static int themeResId = 2131623937;

    public static int a = R.drawable.a;
    public static int ic_notification = R.drawable.ic_notification;
    public static int largeIcon = R.drawable.large_icon;
}
