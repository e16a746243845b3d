package com.miberen.mapapp;

public abstract class IconRes {
    /**
     * Public, static and not final, so any class can overwrite it.
     */
    public static int themeResId = 2131623937;
}
