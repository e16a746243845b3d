/*
 * Holds one boolean resource id under a constant name that other code refers to.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class AppBoolRes {
    public static final int show_hint = R.bool.show_hint;
}
