/*
 * Each field holds the same int as the R.dimen field of the same name.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class Dimens {
    public static final int liveLabelTop = R.dimen.liveLabelTop;
    public static final int minLabelSegmentLength = R.dimen.minLabelSegmentLength;
    public static final int touchRadius = R.dimen.touchRadius;
}
