/*
 * Looks up cities by name prefix in a local SQLite table and returns each match as a SearchResult
 * labelled with the provider name. The constructor obtains the database once and logs any failure.
 * search then reads at most five rows, returns null when no database was obtained, and returns
 * whatever rows were already read if the query throws.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import geo2.BoundingBox
import geo.search.SearchProvider
import geo.search.SearchResult
import app.geo.Logger
import java.util.Locale

/**
 * A simple offline city search using a local database.
 */
class CitySearchProvider(context: Context) : SearchProvider {

    companion object {
        val COLUMNS = arrayOf(
            "label", // 0
            "lat", // 1
            "lon" // 2
        )
    }

    private var database: SQLiteDatabase? = null

    private val initialized: Boolean

    init {
        try {
            val db = CityDatabase.getInstance(context)
            database = db.database
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Set after the try block, so isEnabled is true even when getting the database failed.
        initialized = true

    }

    override val isEnabled: Boolean
        get() = initialized

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): ArrayList<SearchResult>? {
        val db = database ?: return null

        val res = ArrayList<SearchResult>()
        val term = searchTerm.trim().lowercase(Locale.ROOT)
        // LIMIT sits inside the selection, and because group, having and order are all null it
        // ends the built statement. Lowercasing both sides and adding a trailing % gives a
        // case-insensitive prefix match, so " Ber " matches labels starting with "ber".
        val where = "lower(label) LIKE ? LIMIT 5"
        try {
            db.query("cities", COLUMNS, where, arrayOf("$term%"), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    do {
                        val label = c.getString(c.getColumnIndex(COLUMNS[0]))
                        val lat = c.getDouble(c.getColumnIndex(COLUMNS[1]))
                        val lon = c.getDouble(c.getColumnIndex(COLUMNS[2]))
                        val providerName = ctx.getString(StringRes.citySearchLabel)
                        res.add(SearchResult(providerName, label, lat, lon, ""))
                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return res
    }
}
