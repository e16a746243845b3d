/*
 * Base for subclasses that keep one boolean, set at construction and open to package code.
 */
package com.miberen.mapapp;

/**
 * Holds a flag.
 */
abstract class FlagHolder {
    boolean flag;

    FlagHolder(boolean initialFlagState) {
        flag = initialFlagState;
    }
}
