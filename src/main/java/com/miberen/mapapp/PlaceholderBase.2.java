package com.miberen.mapapp;

/**
 * Abstract with no members; it can only be extended, never instantiated.
 */
public abstract class PlaceholderBase {
}
