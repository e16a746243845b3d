package com.miberen.mapapp

import android.content.Context
import util.closeQuietly

abstract class SqlHelperBase<T : DatabaseProvider>(
    creator: (Context) -> T
) : DatabaseFactory<T>(creator) {

    /** Close the connection to the Android core SQLite DB. */
    fun closeDatabase() {
        // Closing and resetting hold this instance's lock together, so no other synchronized
        // access sees a closed database that has not yet been reset.
        synchronized(this) {
            value?.database?.closeQuietly()
            onReset()
        }
    }

}
