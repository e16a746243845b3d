/*
 * Exposes the app's plural resource ids as plain Java constants, each holding the same id as the
 * R.plurals entry of the same name, for getQuantityString calls. ITEM_COUNT and itemCount,
 * waypoints and waypoints_count, and routes and route_count are separate resources, so picking the
 * wrong one of a pair selects different quantity strings.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class PluralResources {
    public static final int ITEM_COUNT = R.plurals.ITEM_COUNT;
    public static final int chunks = R.plurals.chunks;
    public static final int count = R.plurals.count;
    public static final int durationSeconds = R.plurals.durationSeconds;
    public static final int entries = R.plurals.entries;
    public static final int folders = R.plurals.folders;
    public static final int itemCount = R.plurals.itemCount;
    public static final int layersCount = R.plurals.layersCount;
    public static final int photos = R.plurals.photos;
    public static final int pointCount = R.plurals.pointCount;
    public static final int points = R.plurals.points;
    public static final int route_count = R.plurals.route_count;
    public static final int routes = R.plurals.routes;
    public static final int searchHistoryEntries = R.plurals.searchHistoryEntries;
    public static final int selectionCount = R.plurals.selectionCount;
    public static final int shapesCount = R.plurals.shapesCount;
    public static final int track_segments = R.plurals.track_segments;
    public static final int tracks = R.plurals.tracks;
    public static final int waypoints = R.plurals.waypoints;
    public static final int waypoints_count = R.plurals.waypoints_count;
}
