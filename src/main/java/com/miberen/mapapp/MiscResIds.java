/*
 * Holds one resource id in a public non-final static field.
 */
package com.miberen.mapapp;

public abstract class MiscResIds {
    public static int miscResId = 2131361865;
}
