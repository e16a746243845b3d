package com.miberen.mapapp;

import java.util.List;

/**
 * Callback receiving either a message or a list of results.
 */
public interface ResultCallback {

    void onFailure(String msg);

    /**
     * Raw List, so element types are not checked at compile time.
     */
    void onItemsLoaded(List charts);
}
