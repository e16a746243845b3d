/*
 * Holds only the private-or-public flag, set once in the constructor and read through isPrivate by
 * subclasses and other classes of the package.
 */
package com.miberen.mapapp;

/**
 * Base class for the key of an asymmetric cipher: knows whether it is the private or the public half.
 */
abstract class AsymmetricKey {
    private boolean privateKey;

    AsymmetricKey(boolean privateKey) {
        this.privateKey = privateKey;
    }

    boolean isPrivate() {
        return privateKey;
    }
}
