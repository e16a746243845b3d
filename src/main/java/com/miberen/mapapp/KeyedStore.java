/*
 * Takes BitmapTile objects paired with String keys, plus a no-argument clear.
 */
package com.miberen.mapapp;

public interface KeyedStore {

    public void put(String key, BitmapTile ct);

    public void clear();
}
