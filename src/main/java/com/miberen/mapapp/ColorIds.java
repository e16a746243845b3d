/*
 * Each field holds the same int as the R.color field of the same name.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class ColorIds {
    public static final int popupBackground = R.color.popupBackground;
    public static final int trackDefault = R.color.trackDefault;
}
