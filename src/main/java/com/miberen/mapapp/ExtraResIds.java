/*
 * Holds one resource id in a public non-final static that any code may reassign.
 */
package com.miberen.mapapp;

public abstract class ExtraResIds {
    public static int extraResId = 2131689472;
}
