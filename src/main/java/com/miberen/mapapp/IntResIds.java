/*
 * Its one field holds the same int as R.integer.serverType.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class IntResIds {
    public static final int serverType = R.integer.serverType;
}
