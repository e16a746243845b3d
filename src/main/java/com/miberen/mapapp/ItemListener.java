/*
 * Single callback reporting that items of one type changed, with an int action code and the item
 * ids as varargs, which may be empty.
 */
package com.miberen.mapapp;

public interface ItemListener {

    /**
     * Called when some items were changed.
     *
     * @param itemType The type of the items.
     * @param action   The type of the action.
     * @param ids      The IDs of the items.
     */
    void onItemsChanged(OverlayListener.ItemType itemType, int action, long... ids);
}
