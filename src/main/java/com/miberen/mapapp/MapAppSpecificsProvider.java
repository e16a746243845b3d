/*
 * Lazily builds one shared AdManager and hands it out from a synchronized getter, with two plain
 * aliases. The class name is derived from the application package and instantiated by reflection.
 * If that fails, the class named in a string resource is tried. When both fail,
 * IllegalStateException is thrown and the cache stays empty, so the next call tries again. reset
 * empties the cache so the next call resolves from scratch.
 */
package com.miberen.mapapp;

import android.content.Context;

import app.geo.Logger;

/**
 * Provides the app specific implementation of {@link AdManager}.
 */
public abstract class MapAppSpecificsProvider {

    /**
     * Cached instance guarded by the class lock. Null means not yet resolved, or cleared by reset.
     */
    private static AdManager specifics = null;

    public static synchronized AdManager getSpecifics(Context ctx) {
        if (specifics == null) {
            // Passing the application context keeps the cached object from referencing the
            // caller's shorter-lived context.
            specifics = resolveSpecifics(ctx.getApplicationContext());
            if (specifics == null)
                throw new IllegalStateException("Can't get MapAppSpecifics");
        }
        return specifics;
    }

    /** The names other classes give {@link #getSpecifics}. */
    public static AdManager get(Context ctx) {
        return getSpecifics(ctx);
    }

    public static AdManager getMapAppSpecifics(Context ctx) {
        return getSpecifics(ctx);
    }

    /**
     * Returns null instead of throwing for lookup and construction failures, so resolveSpecifics
     * can move on to the fallback.
     */
    private static AdManager instantiateSpecifics(String className) {
        try {
            final Class<?> specificsClass = Class.forName(className);
            // The class needs an accessible no-argument constructor. A class that is not an
            // AdManager fails the cast with ClassCastException, which this catch does not handle.
            return (AdManager) specificsClass.newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // The failure is logged and the method falls through to return null.
            Logger.logError(e);
        }
        return null;
    }

    /**
     * Package-private, so only same-package code can force re-resolution. It takes the same lock
     * as getSpecifics.
     */
    static synchronized void reset() {
        if (specifics != null) {
            specifics = null;
        }
    }

    /**
     * Create a new instance of the app specifics.
     * <p/>
     * The following chain of priority will be used to find such an implementation:
     * <ol>
     * <li>Check if the class matching the package name of the app is available:
     * <ul>
     * <li>If the package ends with '.free' cut off this suffix</li>
     * <li>If there's a '.' in the package name: Take just the last portion. For example:
     * 'app.a.b' gives 'b'.</li>
     * <li>Make the first letter upper case and prepend 'com.miberen.mapapp.'</li>
     * <li>Append 'MapAppSpecifics'.</li>
     * </ul>
     * </li>
     * <li>If there's no class so far, use the class named by the string resource
     * {@link StringRes#mapAppSpecificsClassName}.</li>
     * </ol>
     */
    private static AdManager resolveSpecifics(Context ctx) {
        String packageName = ctx.getPackageName();
        if (packageName.endsWith(".free")) {
            // lastIndexOf finds the suffix that endsWith just confirmed, so an earlier ".free"
            // inside the name is left alone.
            packageName = packageName.substring(0, packageName.lastIndexOf(".free"));
        }
        int lastDotIdx = packageName.lastIndexOf('.');
        if (lastDotIdx != -1) {
            packageName = packageName.substring(lastDotIdx + 1);
        }
        // Assumes a non-empty last segment. An empty one, as in a package ending with '.', makes
        // substring(0, 1) throw StringIndexOutOfBoundsException.
        packageName = packageName.substring(0, 1).toUpperCase() + packageName.substring(1);

        // Example: package "a.b.topo.free" becomes "a.b.topo", then "topo", then "Topo", giving
        // "com.miberen.mapapp.TopoMapAppSpecifics".
        String className = "com.miberen.mapapp." + packageName + "MapAppSpecifics";
        AdManager impl = instantiateSpecifics(className);
        if (impl == null) {
            // Used when the derived class is missing or cannot be built. If this also yields null,
            // getSpecifics throws.
            className = ctx.getString(StringRes.mapAppSpecificsClassName);
            impl = instantiateSpecifics(className);
        }
        return impl;

    }
}
