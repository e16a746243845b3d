/*
 * Exposes the bulkdownloads table read-only through a ContentProvider. query runs a
 * SQLiteQueryBuilder against the database held by BulkDownloadStore. delete, insert, update and
 * getType do nothing and return 0 or null.
 */
package com.miberen.mapapp

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import app.bulkdownload.BulkDownloadStore

class BulkDownloadContentProvider : ContentProvider() {

    companion object

    private fun getDatabase(): SQLiteDatabase? {
        // The database is looked up on each call rather than kept in a field; context!! throws if
        // the provider has no context yet.
        return BulkDownloadStore.getOrCompute(context!!).database
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun onCreate(): Boolean {
        // Returning true without opening anything defers all store access until the first query.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val queryBuilder = SQLiteQueryBuilder()
        queryBuilder.tables = "bulkdownloads"

        // The caller's projection, selection, arguments and sort order pass straight through;
        // groupBy and having are always null.
        val cursor = queryBuilder.query(
            getDatabase(),
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )

        // Ties the cursor to the requested uri, so a change notified on that uri reaches the
        // cursor's observers.
        cursor.setNotificationUri(context!!.contentResolver, uri)

        return cursor
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        return 0
    }

}
