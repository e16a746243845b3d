/*
 * Opens the city SQLite database, which is shipped as an app asset, and copies that asset to the
 * app's database path whenever the file is missing or the configured version is higher than the
 * stored one. The init block copies first, then opens the helper. The helper's upgrade hook only
 * raises a flag, and init answers it by closing the connection, copying the asset again and
 * reopening. Once open, the connection backs a city count that returns -1 on failure, and a GPX
 * export of every row in the cities table.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.geo.FileUtils
import app.geo.Logger
import app.kml.GpxWriter
import common.StringRes
import geo2.NamedLocation
import java.io.File
import java.io.IOException

class CityDatabase private constructor(context: Context) : DatabaseProvider {

    /**
     * Never builds a schema, so onCreate is empty: the tables come from the copied asset file. The
     * upgrade hook only records that a fresh copy is needed, so the file is not replaced under the
     * connection that is running the upgrade.
     */
    private inner class CityOpenHelper(context: Context, version: Int) :
        SQLiteOpenHelper(context, "cities.db", null, version) {
        private val appContext = context.applicationContext
        /**
         * Written inside readableDatabase and read by init right after that call returns.
         */
        var copyPending = false
        override fun onCreate(db: SQLiteDatabase) {}
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // a newer version replaces the database with the bundled copy
            if (oldVersion < newVersion) {
                // The copy runs in init once this connection is closed.
                copyPending = true
            }
        }
    }

    private val db: SQLiteDatabase

    override fun getDatabase(): SQLiteDatabase = db

    init {
        val appContext = context.applicationContext
        val dbFile = context.getDatabasePath("cities.db")
        // Copying before the first open means the helper finds a populated file. If the copy
        // throws, it is only logged, and the helper then opens an empty database, so later queries
        // fail.
        if (!dbFile.exists()) {
            try {
                copyDatabaseFromAssets(appContext)
            } catch (e: IOException) {
                Logger.logException(e)
            }
        }
        // Sent to SQLiteOpenHelper as the schema version. For example, a stored version of 3 with
        // a configured version of 4 runs onUpgrade(3, 4), which sets copyPending.
        val version = MapAppSpecificsProvider.getSpecifics(appContext).getCitiesDbVersion()
        val helper = CityOpenHelper(appContext, version)
        // onCreate and onUpgrade run synchronously inside this call, so copyPending is final once
        // it returns.
        var opened = helper.readableDatabase
        if (helper.copyPending) {
            // Closed before the file is overwritten, so no open connection keeps pointing at the
            // replaced file.
            helper.close()
            try {
                copyDatabaseFromAssets(appContext)
            } catch (e: IOException) {
                Logger.logException(e)
            }
            // A new helper opens the freshly copied file; the closed one is dropped.
            opened = CityOpenHelper(appContext, version).readableDatabase
        }
        db = opened
    }

    @Throws(IOException::class)
    private fun copyDatabaseFromAssets(context: Context) {
        val inputStream = context.assets.open("cities.db")
        val targetFile = context.getDatabasePath("cities.db")
        FileUtils.copyStreamToFile(inputStream, targetFile)
    }

    /**
     * Returns the row count, or -1 when the statement fails, for example when the table is missing
     * after a failed copy.
     */
    fun getCityCount(): Long {
        try {
            return database.compileStatement("SELECT COUNT(*) FROM cities")
                .simpleQueryForLong()
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return -1L
    }

    companion object : SqlHelperBase<CityDatabase>(::CityDatabase)

    /**
     * Reads every row of the cities table without a filter and writes the rows as GPX to
     * toDir/<packageName>_cities.gpx. It returns whatever GpxWriter.export returns. The columns in
     * CitySearchProvider.COLUMNS must include lon, lat and label; otherwise getColumnIndex returns
     * -1 and the getter fails.
     */
    fun exportCitiesGpx(ctx: Context, toDir: File): File? {
        val pt: MutableList<NamedLocation?> = ArrayList<NamedLocation?>()
        val fName = ctx.packageName + "_cities.gpx"
        val target = File(toDir, fName)
        val c = database.query("cities", CitySearchProvider.COLUMNS,
            null, null, null, null, null
        )
        /**
         * use closes the cursor even if reading a row throws.
         */
        c.use {
            while (c.moveToNext()) {
                val lon = c.getDouble(
                    c.getColumnIndex(
                        "lon"
                    )
                )
                val lat = c.getDouble(
                    c.getColumnIndex(
                        "lat"
                    )
                )
                val name = c.getString(
                    c.getColumnIndex(
                        "label"
                    )
                )
                pt.add(NamedLocation(name, lat, lon, -1))
            }
        }
        val exporter =
            GpxWriter(ctx.getString(StringRes.appName))
        return exporter.export(ctx, target, pt, fName)
    }
}
