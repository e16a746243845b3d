/*
 * Keeps the sync session token and a local SQLite table of sync records. The token is read lazily
 * from the private "sync" preferences. Each insertSyncRecord call adds one row to the sync table
 * in sync.db, which is opened for writing when the store is built.
 */
package sync

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.Logger
import com.miberen.mapapp.LazyValue
import java.sql.SQLException

/**
 * Built only through the companion, since the constructor is private.
 */
class SyncStore private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Opened in the constructor, so the first construction creates the database and its table
     * through SyncDbHelper.onCreate if they do not exist yet.
     */
    private val database = SyncDbHelper(appContext).writableDatabase
    /**
     * Until a token is found, each read checks the "sesstok" preference again. Once it is
     * non-null, it is kept in the field and the preferences are no longer read. It stays null when
     * no token has been stored.
     */
    var sessionToken: String? = null
        get() {
            if (field == null) {
                val prefs = getSyncPrefs()
                val token = prefs.getString("sesstok", null)
                if (token != null) {
                    field = token
                }
            }
            return field
        }
        private set

    private fun getSyncPrefs(): SharedPreferences {
        return appContext.getSharedPreferences("sync", Context.MODE_PRIVATE)
    }

    /**
     * Insert the records for sync.
     *
     * @param itemType The item type.
     * @param globalSyncId The global id.
     * @param localItemId The local id.
     * @param changeType The change type of the item.
     * @param changeTime The time when the change happened.
     * @param syncDir The direction of the sync.
     */
    fun insertSyncRecord(itemType: Int, globalSyncId: Long, localItemId: Long, changeType: Int, changeTime: Long, syncDir: Int) {
        ContentValues().apply {
            put("item_type", itemType)
            put("global_sync_id", globalSyncId)
            put("local_item_id", localItemId)
            put("change_type", changeType)
            put("change_time", changeTime)
            put("sync_dir", syncDir)
        }.also {
            // Each call adds a new row with a fresh _id and nothing is deduplicated, so sending
            // the same change twice stores it twice.
            database.insert("sync", null, it)
        }
    }


    private class SyncDbHelper(ctx: Context) : SQLiteOpenHelper(ctx, "sync.db", null, 1) {
        /**
         * Every column except _id is NOT NULL, which matches the six values that insertSyncRecord
         * always puts.
         */
        private val createTableSql = "CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "global_sync_id INTEGER NOT NULL," +
                "local_item_id INTEGER NOT NULL," +
                "item_type INTEGER NOT NULL," +
                "change_type INTEGER NOT NULL," +
                "sync_dir INTEGER NOT NULL," +
                "change_time INTEGER NOT NULL);"

        override fun onCreate(db: SQLiteDatabase) {
            try {
                db.execSQL(createTableSql)
            } catch (e: SQLException) {
                Logger.logException(e)
            }
        }

        override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, i: Int, i1: Int) {

        }
    }

    /**
     * getOrCompute, which SyncClient uses, comes from LazyValue, which is given the private
     * constructor.
     */
    companion object : LazyValue<SyncStore>(::SyncStore)

}
