/*
 * Turns a stored coordinate-format preference and a reference-system preference into a
 * CoordProvider that renders WGS84 latitude/longitude as display text. The preference readers fall
 * back to decimal degrees and "epsg:4326" and hand both strings to create. For MGRS, UTM or NZTM,
 * create returns a grid formatter whatever the reference system is. Otherwise it picks a degree
 * formatter or a projected one, depending on whether CrsSupport accepts the code. The degree and
 * projected formatters extend CoordFormatter, whose setCoordinates normalizes the input and, for
 * non-WGS84 codes, projects it into coordX and coordY before formatLatLon reads them.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.geo.DmsAngle
import app.geo.GeoMath
import app.geo.MgrsConverter
import app.geo.UtmMgrsConverter
import app.geo.getMessageOr
import geo2.BoundingBox
import java.text.DecimalFormat
import kotlin.math.abs

object CoordFormatFactory {

    /**
     * Init from the current preferences.
     */
    fun fromPreferences(ctx: Context): CoordProvider {
        // Reads the app-wide default preferences; fromPrefs runs the same logic on a
        // SharedPreferences that the caller supplies.
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val prefFormatVal = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
        val prefRefSystemVal = prefs.getString("pref_def_coord_ref", "epsg:4326")

        // The elvis fallbacks repeat the defaults so create always receives non-null strings.
        return create(ctx, prefFormatVal ?: "pref_def_coords_latlon", prefRefSystemVal ?: "epsg:4326")
    }

    /**
     * Init from the given preferences.
     */
    fun fromPrefs(ctx: Context, prefs: SharedPreferences): CoordProvider {
        val prefFormatVal = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
        val prefRefSystemVal = prefs.getString("pref_def_coord_ref", "epsg:4326")

        return create(ctx, prefFormatVal ?: "pref_def_coords_latlon", prefRefSystemVal ?: "epsg:4326")
    }

    /**
     * Init from the given format and reference system that are stored in a SharedPreferences::Editor, for example.
     */
    fun create(ctx: Context, prefValFormat: String, prefRefSystem: String): CoordProvider {

        // The grid formats return before the reference system is parsed, so prefRefSystem has no
        // effect on MGRS, UTM or NZTM output.
        when (prefValFormat) {
            "pref_def_coords_mgrs" -> return MgrsFormatter()
            "pref_def_coords_utm" -> return UtmFormatter()
            "pref_def_coords_nztm" -> return NztmFormatter(ctx)
        }

        // The degree formats are only used for reference systems supported by the projection.
        val epsgCode = AppHelper.prefStringToSrsCode(prefRefSystem)
        // Any format key not matched below, and any code CrsSupport rejects, ends in
        // ProjectedFormatter; for example "pref_def_coords_latlon.dms" with an unsupported code
        // gives projected numbers, not degrees-minutes-seconds.
        return if (CrsSupport.getInstance().isSupported(epsgCode)) {
            when (prefValFormat) {
                "pref_def_coords_latlon" -> DegreeFormatter(ctx, prefRefSystem)
                "pref_def_coords_latlon.dm" -> DegMinFormatter(ctx, prefRefSystem)
                "pref_def_coords_latlon.dms" -> DegMinSecFormatter(ctx, prefRefSystem)
                else -> ProjectedFormatter(ctx, prefRefSystem)
            }
        } else ProjectedFormatter(ctx, prefRefSystem)
    }

    /**
     * Implementers of this class need to fulfill the following tasks.
     * * transform from WGS84 to the coordinate system the implementation provides
     * * format the coordinates accordingly
     */
    abstract class CoordFormatter(ctx: Context, val epsgCode: Int) : CoordinateFormatter() {

        /**
         * A code of -1 or WGS84 means the input is shown as-is, with no projection resolved and
         * the name "WGS84".
         */
        private val isProjected = epsgCode != -1 && epsgCode != SRSHelper.EPSG_WGS84

        private var projBuffer = DoubleArray(2)

        protected var coordX = 0.0
            private set
        protected var coordY = 0.0
            private set
        val appContext: Context = ctx.applicationContext

        var projection: CrsSupport? = null
            private set

        protected constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppHelper.prefStringToSrsCode(prefRefSystem))

        var displayName: String

        /**
         * Builds the display name from the projection's display name, then "/" and the datum, then
         * the area in parentheses, each part optional; name "X", datum "D" and area "A" give "X/D
         * (A)", while an area alone is written without parentheses.
         */
        init {
            if (isProjected) {
                projection = MapAppSpecificsProvider.getSpecifics(ctx).resolveProjection(ctx)
                projBuffer = DoubleArray(2)

                val sb = StringBuilder()
                projection?.let { pc ->
                    pc.getDisplayName(appContext, epsgCode).let { sb.append(it) }
                    pc.getDatumName(epsgCode)?.let { datumName ->
                        if (sb.isNotEmpty()) sb.append("/")
                        sb.append(datumName)
                    }
                    pc.getAreaName(epsgCode)?.also { areaName ->
                        val addingBraces = sb.isNotEmpty()
                        if (addingBraces) sb.append(" (")
                        sb.append(areaName)
                        if (addingBraces) sb.append(")")
                    }
                }
                displayName = sb.toString()
            } else {
                displayName = "WGS84"
            }
        }

        override fun getFormatName(ctx: Context): String {
            return displayName
        }

        /**
         * normalizeLatitude is applied to lat and normalizeLongitude to lng.
         */
        protected fun setCoordinates(lat: Double, lng: Double) {
            val latNorm = GeoMath.calc.normalizeLatitude(lat)
            val lngNorm = GeoMath.calc.normalizeLongitude(lng)
            // The results stay in coordX and coordY until the next call, so subclasses must call
            // this before reading them.
            if (isProjected) {

                // The transform takes longitude first; output slot 1 goes to coordX and slot 0 to
                // coordY, whereas the unprojected branch stores latitude in coordX and longitude
                // in coordY.
                projection!!.transformCoords(epsgCode, lngNorm, latNorm, projBuffer)
                coordX = projBuffer[1]
                coordY = projBuffer[0]
            } else {
                coordX = latNorm
                coordY = lngNorm
            }
        }
    }

    /**
     * Decimal degrees
     */
    class DegreeFormatter(ctx: Context, prefRefSystem: String) : CoordFormatter(ctx, prefRefSystem) {

        //TODO create a more dynamic implementation based on how many digits are needed
        private val decimalFormat = DecimalFormat("##0.0000##")

        private fun join(ctx: Context, lat: Double, lng: Double, sep: String): String {
            val latS = formatLat(lat)
            val lngS = formatLon(lng)
            return "$latS$sep$lngS"
        }

        private fun formatLat(lat: Double): String {
            // The pattern gives 4 to 6 fraction digits on the absolute value, and the sign becomes
            // the hemisphere letter; -41.2864567 becomes "41.286457° S", and 0 counts as north.
            return decimalFormat.format(abs(lat)) + '\u00B0' + " " + if (lat >= .0) "N" else "S"
        }

        private fun formatLon(lng: Double): String {
            // Only strictly positive longitudes are east, so 0 is written with W; 174.5 becomes
            // "174.5000° E".
            return decimalFormat.format(abs(lng)) + '\u00B0' + " " + if (lng > .0) "E" else "W"
        }

        override fun formatLatLon(lat: Double, lng: Double, sep: String): String {
            setCoordinates(lat, lng)
            // coordX is passed as the latitude and coordY as the longitude, in the order
            // setCoordinates stores them.
            return join(appContext, coordX, coordY, sep)
        }

        companion object
    }

    /**
     * Degrees, minutes, seconds as steady text length
     */
    class DegMinSecFormatter(ctx: Context, prefRefSystem: String) : CoordFormatter(ctx, prefRefSystem) {

        private val converter = DmsAngle(.0)

        /**
         * One DmsAngle is reused, so each setDecimal must come directly before its format call;
         * swapping the order would print the other axis.
         */
        private fun join(lat: Double, lng: Double, sep: String): String {
            converter.setDecimal(lat)
            val latS = converter.formatLatitude(DmsAngle.DmsStyle.DEGMINSEC_STEADY_LENGTH)
            converter.setDecimal(lng)
            val lngS = converter.formatLongitude(DmsAngle.DmsStyle.DEGMINSEC_STEADY_LENGTH)
            return "$latS$sep$lngS"
        }

        override fun formatLatLon(lat: Double, lng: Double, sep: String): String {
            setCoordinates(lat, lng)
            return join(coordX, coordY, sep)
        }
    }

    /**
     * Degrees, minutes
     */
    class DegMinFormatter(ctx: Context, prefRefSystem: String) : CoordFormatter(ctx, prefRefSystem) {

        private val converter = DmsAngle(.0)

        private fun join(lat: Double, lng: Double, sep: String): String {
            converter.setDecimal(lat)
            val latS = converter.formatLatitude(DmsAngle.DmsStyle.DEGMIN)
            converter.setDecimal(lng)
            val lngS = converter.formatLongitude(DmsAngle.DmsStyle.DEGMIN)
            return "$latS$sep$lngS"
        }

        override fun formatLatLon(lat: Double, lng: Double, sep: String): String {
            setCoordinates(lat, lng)
            return join(coordX, coordY, sep)
        }
    }

    /**
     * Military Grid Reference System
     */
    class MgrsFormatter : CoordinateFormatter() {
        private val mgrsConverter = MgrsConverter()

        /**
         * Works on the raw input without CoordFormatter normalization or projection, and ignores
         * sep; range errors become fixed text, and other exceptions are passed to getMessageOr
         * instead of being thrown.
         */
        override fun formatLatLon(lat: Double, lng: Double, sep: String) = try {
            mgrsConverter.format(lat, lng)
        } catch (e: IllegalArgumentException) {
            "MGRS: Out of range"
        } catch (e: Exception) {
            e.getMessageOr()
        }

        override fun getFormatName(ctx: Context): String = "MGRS"
    }

    /**
     * Universal Transverse Mercator (UTM)
     */
    class UtmFormatter : CoordinateFormatter() {
        private val utmConverter = UtmMgrsConverter()

        /**
         * Same scheme as MgrsFormatter: sep is unused, and errors are returned as text instead of
         * thrown.
         */
        override fun formatLatLon(lat: Double, lng: Double, sep: String) = try {
            utmConverter.format(lat, lng)
        } catch (e: IllegalArgumentException) {
            "UTM: Out of bounds"
        } catch (e: Exception) {
            e.getMessageOr()
        }

        override fun getFormatName(ctx: Context): String = "UTM"
    }

    /**
     * Projected
     */
    class ProjectedFormatter : CoordFormatter {

        constructor(ctx: Context, prefRefSystem: String) : this(ctx, AppHelper.prefStringToSrsCode(prefRefSystem))

        /**
         * Runs after the CoordFormatter init, so it replaces the combined display/datum/area name
         * with the bare display name. When no projection was resolved, as for WGS84 or -1, it uses
         * the short unknown-projection string instead.
         */
        constructor(ctx: Context, epsgCode: Int) : super(ctx, epsgCode) {
            displayName = projection?.getDisplayName(ctx, epsgCode) ?: ctx.getString(R.string.proj_unkwn_short)
        }

        /**
         * Up to two fraction digits with no padding: 1748735.456 becomes "1748735.46" and 5.0
         * becomes "5".
         */
        private val decimalFormat = DecimalFormat("##0.##")

        override fun formatLatLon(lat: Double, lng: Double, sep: String): String {
            // setCoordinates sits inside the try, so transform failures come back as text; coordY
            // (output slot 0) is printed before coordX.
            return try {
                setCoordinates(lat, lng)
                StringBuilder(decimalFormat.format(coordY))
                    .append(sep)
                    .append(decimalFormat.format(coordX))
                    .toString()
            } catch (e: Exception) {
                e.getMessageOr()
            }
        }

        override fun getFormatName(ctx: Context): String {
            return displayName
        }
    }

    /**
     * New Zealand Transverse Mercator (NZTM)- EPSG:2193
     */
    private class NztmFormatter(ctx: Context) : CoordinateFormatter() {

        companion object {
            /**
             * The second box spans longitudes -180 to -156, so positions across the antimeridian
             * that are given with negative longitudes also pass inBounds.
             */
            private val NZ_BOUNDS = BoundingBox(-8.00, 180.00, -53.00, 165.00)
            private val ANTIMERIDIAN_BOUNDS = BoundingBox(-8.00, -156.00, -53.00, -180.00)
        }

        private val projection = MapAppSpecificsProvider.getSpecifics(ctx).resolveProjection(ctx)

        private val decimalFormat = DecimalFormat("##0.##")
        private val buffer = DoubleArray(2)

        private fun inBounds(lat: Double, lng: Double): Boolean {
            return NZ_BOUNDS.containsCoordinate(lat, lng) || ANTIMERIDIAN_BOUNDS.containsCoordinate(lat, lng)
        }

        override fun formatLatLon(lat: Double, lng: Double, sep: String): String {
            if (inBounds(lat, lng)) {
                // Uses the fixed NZTM2000 code regardless of the preferences and passes the input
                // unnormalized, longitude first; slot 0 is printed before slot 1, with up to two
                // decimals.
                projection.transformCoords(SRSHelper.EPSG_NZ_TM_2000, lng, lat, buffer, false, true)
                return StringBuilder(decimalFormat.format(buffer[0]))
                    .append(sep)
                    .append(decimalFormat.format(buffer[1]))
                    .toString()
            }
            return "NZTM: Out of bounds"
        }

        override fun getFormatName(ctx: Context): String = "NZTM2000"
    }
}
