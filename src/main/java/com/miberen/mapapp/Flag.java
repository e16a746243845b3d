/*
 * Mutable boolean holder, false until setValue changes it, so several places can share one flag by
 * reference.
 */
package com.miberen.mapapp;

/**
 * A property holder for a flag.
 */
public final class Flag {

    private boolean value;

    public final boolean isSet() {
        return this.value;
    }

    public final void setValue(boolean set) {
        this.value = set;
    }
}
