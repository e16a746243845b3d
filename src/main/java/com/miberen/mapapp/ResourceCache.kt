/*
 * Persists string values under a string cache id in a single SQLite table, which DatabaseHelper
 * creates on first open. The instance comes from the LazyValue companion and keeps one writable
 * database, opened in the constructor. getValue and putValue both go through queryEntries, which
 * maps cursor rows to CachedEntry objects. putValue looks for an existing row to choose between an
 * update and an insert, and it refreshes the timestamp in both cases.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger as ErrorLogger

/**
 * Simple class to cache resources and values.
 *
 */
class ResourceCache private constructor(ctx: Context) {

    private val context = ctx.applicationContext
    /**
     * writableDatabase opens the database, and creates it on first run, during construction, on
     * whichever thread first creates the instance.
     */
    private val db = DatabaseHelper(context).writableDatabase

    /**
     * Queries the cached entries matching the given selection.
     */
    private fun queryEntries(selection: String?, selArgs: Array<String>?, orderBy: String? = null, limit: String? = null): List<CachedEntry> {
        val result = ArrayList<CachedEntry>()

        // The default order is newest id first, so if several rows share a cache id, the first
        // element is the most recently inserted one.
        val orderByExpression = orderBy ?: "$KEY_ID DESC"
        // Query or cursor errors are logged and the rows read so far are returned, so callers get
        // a possibly empty list rather than an exception.
        try {
            // use closes the cursor after iteration, even when an exception is thrown.
            db.query(TABLE_NAME, arrayOf(KEY_ID, KEY_CACHED_ID, KEY_VALUE, KEY_UPDATETIME), selection, selArgs, null,
                null, orderByExpression, limit)?.use { c ->
                while (c.moveToNext()) {
                    val entry = CachedEntry()
                    entry.id = c.getLong(c.getColumnIndex(KEY_ID))
                    entry.cacheId = c.getString(c.getColumnIndex(KEY_CACHED_ID))
                    entry.value = c.getString(c.getColumnIndex(KEY_VALUE))
                    entry.lastUpdate = c.getLong(c.getColumnIndex(KEY_UPDATETIME))

                    result.add(entry)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        return result
    }

    fun getValue(uniqueCacheId: String): String? {
        val selection = "${KEY_CACHED_ID}=?"
        val selArgs = arrayOf(uniqueCacheId)

        val list = queryEntries(selection, selArgs)

        // A missing id or a failed query gives an empty list, which yields null.
        return if (list.isNotEmpty()) {
            list.first().value
        } else null
    }

    fun putValue(uniqueCacheId: String, value: String) {
        val values = ContentValues()
        values.put(KEY_VALUE, value)
        values.put(KEY_UPDATETIME, System.currentTimeMillis())

        // A failed lookup returns an empty list, so an error here leads to an insert.
        if (queryEntries("${KEY_CACHED_ID}=?", arrayOf(uniqueCacheId)).isNotEmpty()) {
            // The update changes value and lastUpdate on every row with this cache id.
            db.update(TABLE_NAME, values, "cacheId=?", arrayOf(uniqueCacheId))
        } else {
            // The cache id is only needed for inserts, because updates leave the existing cacheId
            // column as it is.
            values.put(KEY_CACHED_ID, uniqueCacheId)
            db.insert(TABLE_NAME, KEY_ID, values)
        }

    }

    /**
     * id and lastUpdate start at -1 until they are filled from a row.
     */
    class CachedEntry {

        var id = -1L

        var cacheId: String? = null

        var value: String? = null

        var lastUpdate = -1L
    }

    companion object : LazyValue<ResourceCache>(::ResourceCache) {

        private const val DB_NAME = "cached_resources.db"
        private const val DB_VERSION = 1

        private const val TABLE_NAME = "cached"

        private const val KEY_ID = "_id"

        private const val KEY_CACHED_ID = "cacheId"

        private const val KEY_VALUE = "value"

        private const val KEY_UPDATETIME = "lastUpdate"
    }


    private class DatabaseHelper(ctx: Context) :
            SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            var sql = "CREATE TABLE IF NOT EXISTS $TABLE_NAME ("
            sql += "$KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
            sql += "$KEY_CACHED_ID TEXT NOT NULL, "
            sql += "$KEY_VALUE TEXT,"
            // lastUpdate holds epoch milliseconds taken from System.currentTimeMillis in putValue.
            sql += KEY_UPDATETIME + " INTEGER"
            sql += ");"
            db.execSQL(sql)

        }

        /**
         * The upgrade is empty, so a change to DB_VERSION runs no migration.
         */
        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
