/*
 * Listener told the item type and the affected ids after items are added or removed.
 */
package com.miberen.mapapp;

/**
 * A callback to get notified about added and removed items.
 */
public interface OverlayListener {

    /**
     * Kinds of items whose changes are reported, shared with ItemListener.
     */
    enum ItemType {
        WAYPOINT, TRACK, ROUTE, BLK_DOWNLOAD
    }

    /**
     * Executed when items of the specified type were added.
     *
     * @param itemType The type of the items that have been added.
     * @param ids      The IDs of the added items.
     */
    void onItemsAdded(ItemType itemType, long[] ids);

    /**
     * Executed when items of the specified type were removed.
     *
     * @param itemType The type of the items that have been removed.
     * @param ids      The IDs of the removed items.
     */
    void onItemsRemoved(ItemType itemType, long[] ids);
}
