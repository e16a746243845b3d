/*
 * Gives access to the SQLite database an implementing class works on.
 */
package com.miberen.mapapp;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {

    /**
     * @return The {@link SQLiteDatabase} used by a class.
     */
    SQLiteDatabase getDatabase();
}
