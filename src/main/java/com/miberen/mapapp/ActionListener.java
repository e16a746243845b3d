/*
 * Pair of callbacks fired when some action starts and when it stops.
 */
package com.miberen.mapapp;

public interface ActionListener {

    void onStart();

    void onStop();
}
