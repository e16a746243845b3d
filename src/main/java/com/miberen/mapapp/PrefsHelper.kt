/*
 * Holds default values for the map style preferences, computed once from resources when the
 * instance is built by the companion factory from a Context. applyDefaults writes most of these
 * into the given prefs once, recording that in a separate "_colors_and_style" file, unless forced.
 * getIntPreference reads an int with the stored default as fallback. Companion functions turn
 * stored choices into pixel sizes, colors and grid types. Line widths are stored as seek-bar
 * progress, converted back by SeekBarScale between a min and a max dimension, with a resource size
 * used when nothing is stored.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import app.geo.Logger
import com.miberen.mapapp.ui.SeekBarScale
import res.ColorRes
import res.DimenRes

/**
 * SharedPrefs helper.
 */
class PrefsHelper private constructor(context: Context) {

    /**
     * Keys are preference names. putDefault can write only Float, Int and Boolean values, and logs
     * any other type.
     */
    private val defaults: HashMap<String, Any> = HashMap()

    /**
     * Line widths are stored as seek-bar progress. Each default converts the resource width into
     * progress between its min and max dimensions, and the matching getter maps it back with
     * progressToValue over the same bounds.
     */
    init {
        // Init defaults
        val res = context.resources
        val normalDim = res.getDimension(LayerDimenIds.normalSize)

        // location overlay style
        defaults["pref_loc_overlay_style_line_width_int"] = SeekBarScale.valueToProgress(
            res.getDimension(LayerDimenIds.locOverlayLineWidth),
            res.getDimension(LayerDimenIds.locOverlayLineWidthMin),
            res.getDimension(LayerDimenIds.locOverlayLineWidthMax)
        )
        defaults["pref_loc_overlay_style_color"] = ContextCompat.getColor(context, ColorRes.locationOverlay)

        // live track style
        defaults["pref_live_track_style_line_width_int"] = SeekBarScale.valueToProgress(
            res.getDimension(LayerDimenIds.liveTrackLineWidth),
            res.getDimension(LayerDimenIds.liveTrackLineWidthMin),
            res.getDimension(LayerDimenIds.liveTrackLineWidthMax)
        )
        defaults["pref_live_track_style_color"] = ContextCompat.getColor(context, ThemeColorIds.liveTrack)
        defaults["pref_live_track_style_type_bc"] = false

        // track style
        defaults["pref_track_style_line_width_int"] = SeekBarScale.valueToProgress(
            res.getDimension(LayerDimenIds.trackLineWidth),
            res.getDimension(LayerDimenIds.trackLineWidthMin),
            res.getDimension(LayerDimenIds.trackLineWidthMax)
        )
        defaults["pref_track_style_color"] = ContextCompat.getColor(context, ThemeColorIds.track)

        // route style
        defaults["pref_route_style_line_width_int"] = SeekBarScale.valueToProgress(
            res.getDimension(LayerDimenIds.routeLineWidth),
            res.getDimension(LayerDimenIds.routeLineWidthMin),
            res.getDimension(LayerDimenIds.routeLineWidthMax)
        )
        defaults["pref_route_style_color"] = ContextCompat.getColor(context, ThemeColorIds.route)

        // route editing style
        defaults["pref_route_edit_style_width"] = res.getDimension(DimenRes.routeEditWidth)
        // The route-edit entries hold a raw dimension rather than progress. applyDefaults does not
        // write them, so they are reached only through getDefault.
        defaults["pref_route_edit_style_color"] = ContextCompat.getColor(context, ColorRes.routeEdit)
    }

    /**
     * Writes nothing for a missing key or an unsupported type; both only log an
     * IllegalArgumentException, so applyDefaults carries on with the other keys.
     */
    private fun putDefault(editor: SharedPreferences.Editor, key: String) {
        defaults[key]?.let { value ->
            when (value) {
                is Float -> editor.putFloat(key, value)
                is Int -> editor.putInt(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> Logger.logError(IllegalArgumentException("unsupported type val($key)!"))
            }
        } ?: run {
            Logger.logError(IllegalArgumentException("val($key) must not be null!"))
        }
    }

    /**
     * Return the default value for the given [pKey] or null.
     */
    fun getDefault(pKey: String): Any? {
        // Gives null for any key not filled in init.
        return defaults[pKey]
    }

    /**
     * Returns the [Int] value for the given [pkey].
     *
     * @param prefs the [SharedPreferences] instance.
     * @param pkey the key to be used for the request.
     */
    fun getIntPreference(prefs: SharedPreferences, pkey: String): Int {
        // The stored default is both the fallback and the type check. A key with no default throws
        // IllegalStateException. A non-Int default raises ClassCastException, rethrown as
        // IllegalStateException, and so does a stored value that is not an int. The inner return
        // leaves the function directly.
        return getDefault(pkey)?.let { default ->
            try {
                return prefs.getInt(pkey, default as Int)
            } catch (e: ClassCastException) {
                throw IllegalStateException("Default value type not fitting for key $pkey")
            }
        } ?: throw IllegalStateException("No default value for $pkey")
    }

    /**
     * If the default values were not already applied, apply them.
     *
     * @param ctx the context
     * @param prefs the [SharedPreferences] instance.
     * @param force set to true if you want to overwrite already set settings
     * with default values
     */
    fun applyDefaults(ctx: Context, prefs: SharedPreferences, force: Boolean) {
        // The done flag lives in its own prefs file, so clearing prefs alone does not make a later
        // call without force write the defaults again.
        val mapStylePrefs = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)
        val defaultsSet = mapStylePrefs.getBoolean("_has_set_default_values", false)
        // force rewrites the defaults even when the flag is set, overwriting the user's choices
        // for these keys.
        if (force || !defaultsSet) {
            val editor = prefs.edit()

            // Location overlay
            putDefault(editor, "pref_loc_overlay_style_line_width_int")
            putDefault(editor, "pref_loc_overlay_style_color")

            // Live track style
            putDefault(editor, "pref_live_track_style_line_width_int")
            putDefault(editor, "pref_live_track_style_color")
            putDefault(editor, "pref_live_track_style_type_bc")

            // Track style
            putDefault(editor, "pref_track_style_line_width_int")
            putDefault(editor, "pref_track_style_color")

            // Route style
            putDefault(editor, "pref_route_style_line_width_int")
            putDefault(editor, "pref_route_style_color")

            // apply commits asynchronously; the flag below is written by a separate editor.
            editor.apply()

            mapStylePrefs.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }

    /**
     * The companion is the factory that builds instances from a Context, so the defaults are
     * computed when it creates one.
     */
    companion object : DatabaseFactory<PrefsHelper>({ PrefsHelper(it) }) {

        /**
         * Return the scaled pixel-size for grid labels.
         */
        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            // The "medium" default applies only when the key is absent. Any stored value other
            // than "small" or "large" also gives the medium size.
            val labelSize = prefs.getString("list_gridoverlay_labelsize", "medium")
            val res = ctx.resources
            return res.getDimension(
                when (labelSize) {
                    "small" -> DimenRes.labelSmall
                    "large" -> DimenRes.labelLarge
                    else -> DimenRes.labelMedium
                }
            )
        }

        fun getGridLineColor(ctx: Context, prefs: SharedPreferences): Int {
            return prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, ThemeColorIds.gridOverlayLine))
        }

        /**
         * Return the scaled pixel-size for grid lines.
         */
        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val widthName = prefs.getString("pref_gridoverlay_line_width", "normal")
            val res = ctx.resources
            // "thin" is two thirds of the base line width; for example, 3 px gives 1.98 px. "wide"
            // has its own dimension, and "normal" or any other value uses the normal one.
            val defaultWidth = if ("thin" == widthName) res.getDimension(DimenRes.baseLineWidth) * 0.66f else
                res.getDimension(
                    when (widthName) {
                        "wide" -> LayerDimenIds.gridLineWidthWide
                        else -> LayerDimenIds.gridLineWidthNormal
                    }
                )
            return defaultWidth
        }

        /**
         * Map the given coordinate system string from prefs to the corresponding [GridOverlay.GridType]
         */
        fun parseCoordFormat(s: String?): GridOverlay.GridType {
            // Unlike getGridType, "mgrs", "proj4" and null all map to LATLON here.
            return when (s) {
                "utm" -> GridOverlay.GridType.UTM
                "latlon" -> GridOverlay.GridType.LATLON
                else -> GridOverlay.GridType.LATLON
            }
        }

        /**
         * The [GridOverlay.GridType] of a list_gridoverlay_type value ("latlon", "utm", "mgrs", "proj4"); lat/lon
         * for null or any other value.
         */
        fun getGridType(s: String?): GridOverlay.GridType = when (s) {
            "utm" -> GridOverlay.GridType.UTM
            "mgrs" -> GridOverlay.GridType.MGRS
            "proj4" -> GridOverlay.GridType.PROJ4
            else -> GridOverlay.GridType.LATLON
        }

        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            // -1 marks "nothing stored" and selects the resource default. A stored -1 therefore
            // also selects it.
            val progress = prefs.getInt("pref_live_track_style_line_width_int", -1)
            val resources = ctx.resources
            return if (progress != -1) {
                SeekBarScale.progressToValue(
                    progress,
                    resources.getDimension(LayerDimenIds.liveTrackLineWidthMin),
                    resources.getDimension(LayerDimenIds.liveTrackLineWidthMax)
                )
            } else resources.getDimension(LayerDimenIds.liveTrackLineWidth)
        }

        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_loc_overlay_style_line_width_int", -1)
            val resources = ctx.resources
            return if (progress != -1) {
                SeekBarScale.progressToValue(
                    progress,
                    resources.getDimension(LayerDimenIds.locOverlayLineWidthMin),
                    resources.getDimension(LayerDimenIds.locOverlayLineWidthMax)
                )
            } else {
                // Unlike the other width getters, the fallback here is the base line width passed
                // through AppHelper.clampZoom with 4, not this style's own width dimension.
                AppHelper.clampZoom(resources.getDimension(DimenRes.baseLineWidth), 4)
            }
        }

        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_route_style_line_width_int", -1)
            val resources = ctx.resources
            return if (progress != -1) {
                SeekBarScale.progressToValue(
                    progress,
                    resources.getDimension(LayerDimenIds.routeLineWidthMin),
                    resources.getDimension(LayerDimenIds.routeLineWidthMax)
                )
            } else resources.getDimension(LayerDimenIds.routeLineWidth)
        }

        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val progress = prefs.getInt("pref_track_style_line_width_int", -1)
            val resources = ctx.resources
            return if (progress != -1) {
                SeekBarScale.progressToValue(
                    progress,
                    resources.getDimension(LayerDimenIds.trackLineWidthMin),
                    resources.getDimension(LayerDimenIds.trackLineWidthMax)
                )
            } else {
                resources.getDimension(LayerDimenIds.trackLineWidth)
            }
        }

        /**
         * User-selected scale factor for waypoint (icon) size.
         */
        fun getWaypointSize(prefs: SharedPreferences): Float {
            // The stored int is a percentage added to 1. For example, 0 gives 1.0, 50 gives 1.5
            // and -25 gives 0.75.
            return 1f + prefs.getInt("wp.size_100", 0) / 100f
        }

        /** The set of integers stored under [key] (as a string set); empty when none is stored. */
        fun getIntegerSet(prefs: SharedPreferences, key: String): Set<Int> =
            prefs.getStringSet(key, null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()

        /** Stores [values] under [key] as a string set. */
        fun putIntegerSet(editor: SharedPreferences.Editor, key: String, values: Set<Int>) {
            // Stored as decimal strings, which getIntegerSet parses back. Entries that do not
            // parse as ints are dropped on reading.
            editor.putStringSet(key, values.map { it.toString() }.toSet())
        }
    }
}
