package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class SoundIds {
    public static final int FIX = R.raw.fix;
    public static final int PAUSE = R.raw.pause;
}
