package com.miberen.mapapp;

/**
 * The class with the {@link #noOp()} method
 */
public abstract class NoOpHelper {

    /**
     * No-Operation: do exactly nothing.
     */
    static public void noOp() {
        // a noOp method
    }
}
