/*
 * Starts downloads by sending a DownloadRequest to ADownloadService, but only after network checks
 * pass. At construction it also opens a writable SQLite database holding a downloads table. The
 * companion is a LazyValue built from the private constructor reference. startDownload runs
 * checkPreconditions first and returns its StartResult unchanged. On failure no intent is sent,
 * and the result carries a localized message for the caller to show.
 */
package com.miberen.mapapp.download

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import app.geo.NetworkUtils
import com.miberen.mapapp.LazyValue
import res.StringRes

/**
 * Holds download infos in a database.
 *
 * @param context THe [Context] to use.
 */
class DownloadManager private constructor(context: Context) {

    companion object : LazyValue<DownloadManager>(::DownloadManager)

    /**
     * The download manager database.
     */
    private class DownloadDbHelper(context: Context) : SQLiteOpenHelper(context, "downloads.db", null, 4) {

        companion object {
            /**
             * IF NOT EXISTS lets onCreate run safely after the upgrade path has already dropped
             * the table.
             */
            const val CREATE_TABLE = ("CREATE TABLE IF NOT EXISTS downloads ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "url TEXT NOT NULL,"
                + "dest_uri TEXT NOT NULL,"
                + "contentTypeId TEXT NOT NULL,"
                + "title TEXT NOT NULL,"
                + "type INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0,"
                + "time LONG,"
                + "options INTEGER,"
                + "extras_json TEXT DEFAULT NULL)")
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Going from any version below 4 discards all stored rows by dropping and recreating
            // the table.
            if (oldVersion < 4 && newVersion >= 4) {
                db.beginTransaction()
                try {
                    db.execSQL("DROP TABLE IF EXISTS downloads;")
                    onCreate(db)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    // The exception is logged and not rethrown. Since setTransactionSuccessful was
                    // never reached, endTransaction rolls the drop back.
                    Logger.logException(e)
                } finally {
                    db.endTransaction()
                }
            }
        }
    }

    /**
     * message is null on success and holds a localized reason on failure.
     */
    class StartResult(val isSuccess: Boolean, val message: String? = null)

    /**
     * Opening the database happens in the constructor and may create or upgrade it at that point.
     */
    private val database: SQLiteDatabase = DownloadDbHelper(context).writableDatabase
    private val columns = arrayOf("_id", "url", "dest_uri", "title", "type", "contentTypeId", "status", "time", "options", "extras_json")

    /**
     * The first failing check wins. Offline returns no_network. Otherwise, if isDownloadAllowed is
     * false, the metered-network message is returned whether or not the network is metered.
     */
    private fun checkPreconditions(context: Context, request: DownloadRequest): StartResult {
        if (!NetworkUtils.isOnline(context)) {
            return StartResult(false, context.getString(StringRes.no_network))
        }

        if (NetworkUtils.isMetered(context) && !NetworkUtils.isDownloadAllowed(context)) {
            return StartResult(false, context.getString(StringRes.no_download_on_metered_network))
        }

        if (!NetworkUtils.isDownloadAllowed(context)) {
            return StartResult(false, context.getString(StringRes.no_download_on_metered_network))
        }

        return StartResult(true)
    }

    /**
     * Starts a download via [ADownloadService] if the network preconditions are met.
     */
    fun startDownload(ctx: Context, request: DownloadRequest): StartResult {
        val c = checkPreconditions(ctx, request)
        if (!c.isSuccess) {
            return c
        }

        // The request travels as a Parcelable extra under the key "request".
        val dlService = Intent(ctx, ADownloadService::class.java).apply {
            putExtra("request", request)
        }
        ctx.startService(dlService)
        // Returns the successful check result; the service start itself is not reflected in it.
        return c
    }
}
