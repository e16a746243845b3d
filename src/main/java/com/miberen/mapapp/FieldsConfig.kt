/*
 * Builds ordered default lists of field IDs for several screen kinds, each capped at the number of
 * views supplied. Each subclass computes its list in its constructor call, before the base init
 * checks it. The base init then derives a preferences name by adding an orientation suffix to a
 * fixed root. The coordinate field in every list comes from the shared default-preferences
 * setting.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.View
import androidx.preference.PreferenceManager
import res.BoolRes

/**
 * Fields configuration
 *
 * @param views the collection of available view IDs
 * @param defFields the list of default fields
 * @param prefsRoot The root of the preferences - i.e. that is to be extended as 'port' or 'land' (depending on orientation)
 */
abstract class FieldsConfig(ctx: Context, private val views: ArrayList<View>, private val defFields: ArrayList<Int>, prefsRoot: String?) {

    /**
     * The root plus "_land" or "_port", e.g. "omDfRc_land"; fixed once at construction.
     */
    private val prefsName: String

    companion object FieldDefaults {
        fun getCoordFormat(ctx: Context): Int {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)
            // A missing value falls back to the lat/lon key, and any value other than the two
            // matched keys yields 23.
            val pc = sharedPreferences.getString("pref_def_coord_format", "pref_def_coords_latlon")
            return when (pc) {
                "pref_def_coords_mgrs" -> 41
                "pref_def_coords_utm" -> 40
                else -> 23
            }
        }

        /**
         * Add the supplied view ID to the list of default fields, if limit is not reached.
         */
        fun addIfBelowLimit(defaultFields: ArrayList<Int>, limit: Int, viewId: Int): Boolean {
            // Only fields that fit are added; later candidates are dropped once the list holds
            // limit entries.
            if (defaultFields.size < limit) {
                defaultFields.add(viewId)
                return true
            }
            return false
        }
    }

    init {
        // Both lists are empty together when no views are passed, because a limit of 0 lets no
        // default in.
        if (views.isEmpty() || defFields.isEmpty()) {
            throw IllegalArgumentException()
        }
        if (prefsRoot == null) {
            throw IllegalArgumentException()
        }
        // Read once at construction, so a config made before a rotation keeps the old suffix.
        val land = ctx.resources.getBoolean(BoolRes.is_landscape_orientation)
        prefsName = StringBuilder(prefsRoot).append(if (land) "_land" else "_port").toString()
    }

    /**
     * Returns the held list itself, so changes a caller makes are seen by this config.
     */
    fun getDefaultFields(): ArrayList<Int> {
        return defFields
    }

    fun getPrefsName(): String {
        return prefsName
    }

    fun getViews(): ArrayList<View> {
        return views
    }

    /**
     * With 3 views the defaults are [1, 24, 26]; the coordinate field, added last, needs at least
     * 6 views.
     */
    class RecordFieldsConfig(ctx: Context, views: ArrayList<View>): FieldsConfig(ctx, views, buildFields(ctx, views.size), "omDfRc") {

        companion object {
            private fun buildFields(ctx: Context, limit: Int): ArrayList<Int> {
                val df = ArrayList<Int>()
                FieldDefaults.addIfBelowLimit(df, limit, 1)
                FieldDefaults.addIfBelowLimit(df, limit, 24)
                FieldDefaults.addIfBelowLimit(df, limit, 26)
                FieldDefaults.addIfBelowLimit(df, limit, 2)
                FieldDefaults.addIfBelowLimit(df, limit, 7)
                FieldDefaults.addIfBelowLimit(df, limit, FieldDefaults.getCoordFormat(ctx))
                return df
            }
        }
    }

    class RouteFieldsConfig(ctx: Context, views: ArrayList<View>): FieldsConfig(ctx, views, buildFields(ctx, views.size), "omDfRt") {

        companion object {
            private fun buildFields(ctx: Context, limit: Int): ArrayList<Int> {
                val df = ArrayList<Int>()
                FieldDefaults.addIfBelowLimit(df, limit, 16)
                FieldDefaults.addIfBelowLimit(df, limit, 14)
                FieldDefaults.addIfBelowLimit(df, limit, 32)
                FieldDefaults.addIfBelowLimit(df, limit, 7)
                FieldDefaults.addIfBelowLimit(df, limit, 1)
                FieldDefaults.addIfBelowLimit(df, limit, FieldDefaults.getCoordFormat(ctx))
                return df
            }
        }
    }

    /**
     * Uses the same first two fields as the route defaults, but 7 and 1 come third and fourth,
     * followed by 4 instead of 32.
     */
    class TrackFieldsConfig(ctx: Context, views: ArrayList<View>): FieldsConfig(ctx, views, buildFields(ctx, views.size), "omDfGt") {

        companion object {
            private fun buildFields(ctx: Context, limit: Int): ArrayList<Int> {
                val df = ArrayList<Int>()
                FieldDefaults.addIfBelowLimit(df, limit, 16)
                FieldDefaults.addIfBelowLimit(df, limit, 14)
                FieldDefaults.addIfBelowLimit(df, limit, 7)
                FieldDefaults.addIfBelowLimit(df, limit, 1)
                FieldDefaults.addIfBelowLimit(df, limit, 4)
                FieldDefaults.addIfBelowLimit(df, limit, FieldDefaults.getCoordFormat(ctx))
                return df
            }
        }
    }

    /**
     * The coordinate field is added first here, so it survives even with a single view.
     */
    class LocationFieldsConfig(ctx: Context, views: ArrayList<View>): FieldsConfig(ctx, views, buildFields(ctx, views.size), "omDfLocMe") {

        companion object {
            private fun buildFields(ctx: Context, limit: Int): ArrayList<Int> {
                val df = ArrayList<Int>()
                FieldDefaults.addIfBelowLimit(df, limit, FieldDefaults.getCoordFormat(ctx))
                FieldDefaults.addIfBelowLimit(df, limit, 7)
                FieldDefaults.addIfBelowLimit(df, limit, 33)
                FieldDefaults.addIfBelowLimit(df, limit, 19)
                FieldDefaults.addIfBelowLimit(df, limit, 1)
                FieldDefaults.addIfBelowLimit(df, limit, 3)
                return df
            }
        }
    }

    /**
     * Seventeen candidates; the caller chooses the preferences root rather than a fixed one.
     */
    class GeneralFieldsConfig(ctx: Context, views: ArrayList<View>, prefsName: String): FieldsConfig(ctx, views, buildFields(ctx, views.size), prefsName) {

        companion object {
            private fun buildFields(ctx: Context, limit: Int): ArrayList<Int> {
                val df = ArrayList<Int>()
                FieldDefaults.addIfBelowLimit(df, limit, 1)
                FieldDefaults.addIfBelowLimit(df, limit, 2)
                FieldDefaults.addIfBelowLimit(df, limit, 3)
                FieldDefaults.addIfBelowLimit(df, limit, 4)
                FieldDefaults.addIfBelowLimit(df, limit, FieldDefaults.getCoordFormat(ctx))
                FieldDefaults.addIfBelowLimit(df, limit, 19)
                FieldDefaults.addIfBelowLimit(df, limit, 7)
                FieldDefaults.addIfBelowLimit(df, limit, 8)
                FieldDefaults.addIfBelowLimit(df, limit, 10)
                FieldDefaults.addIfBelowLimit(df, limit, 52)
                FieldDefaults.addIfBelowLimit(df, limit, 14)
                FieldDefaults.addIfBelowLimit(df, limit, 15)
                FieldDefaults.addIfBelowLimit(df, limit, 16)
                FieldDefaults.addIfBelowLimit(df, limit, 18)
                FieldDefaults.addIfBelowLimit(df, limit, 9)
                FieldDefaults.addIfBelowLimit(df, limit, 28)
                FieldDefaults.addIfBelowLimit(df, limit, 12)
                return df
            }
        }
    }
}
