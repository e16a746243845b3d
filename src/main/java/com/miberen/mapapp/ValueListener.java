/*
 * Callback receiving a single untyped value, which receivers must cast themselves.
 */
package com.miberen.mapapp;

public interface ValueListener {

    /**
     * Value received.
     *
     * @param received Value that was received.
     */
    void onValue(Object received);
}
