/*
 * Empty abstract type with only a protected no-argument constructor.
 */
package com.miberen.mapapp;

public abstract class BaseActivity {

    protected BaseActivity() {
    }
}
