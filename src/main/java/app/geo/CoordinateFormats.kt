/*
 * Builds the list of coordinate display formats and turns a chosen format plus a
 * latitude/longitude pair into display text. The constructor fills the fixed coordTypes list. It
 * also adds one Proj4 entry per code from the platform specifics' epsgCodes into projTypes,
 * labelled through projLabel, and then submits a consent request. formatCoord asks createFormatter
 * for a LocationFormatter matching the format's type. loadDefaultCoordType reads two preferences
 * and maps them through coordTypeFromPrefs, either to an entry of coordTypes or to a new Proj4
 * format.
 */
package app.geo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CrsSupport
import com.miberen.mapapp.LocationFormatter
import com.miberen.mapapp.MapAppSpecificsProvider
import com.miberen.mapapp.StringRes
import common.CommonStrings
import consent.ConsentRequest
import consentbuilder.ConsentRequestBuilder

class CoordinateFormats(activity: Activity) {

    /**
     * Holds exactly one entry per non-Proj4 type, so findCoordType's first match is the only
     * match.
     */
    val coordTypes: List<CoordinateFormat>

    /**
     * Stays empty when epsgCodes() returns null.
     */
    val projTypes = ArrayList<CoordinateFormat>()

    private val projRepo: CrsSupport

    private val fallbackCoords = HashMap<CoordinateFormat, Any>()

    init {
        coordTypes = listOf<CoordinateFormat>(
            CoordinateFormat(CoordinateFormat.CoordinateType.LatLon, activity.applicationContext.getString(StringRes.coord_format_latlon), true),
            CoordinateFormat(CoordinateFormat.CoordinateType.LatLonDegMin, "DDD MMM.MM", true),
            CoordinateFormat(CoordinateFormat.CoordinateType.LatLonDegMinSec, activity.applicationContext.getString(StringRes.coord_format_latlon_dms), true),
            CoordinateFormat(CoordinateFormat.CoordinateType.UTM, "UTM (WGS84)", false),
            CoordinateFormat(CoordinateFormat.CoordinateType.MGRS, "MGRS/USNG (WGS84)", false)
        )

        val ctx = activity.applicationContext
        val adManager = MapAppSpecificsProvider.getSpecifics(ctx)
        // Must be assigned before the loop below, because projLabel dereferences projRepo for
        // every code.
        projRepo = adManager.getCrsSupport(ctx)

        adManager.epsgCodes()?.forEach { code ->
            projTypes.add(CoordinateFormat(CoordinateFormat.CoordinateType.Proj4, projLabel(ctx, code), false, code))
        }

        val consentManager = adManager.consentManager(ctx)
        // Both the level and the fallback level are MUST; the licensed flag comes from
        // AppHelper.checkLicense, and one request is submitted per constructed instance.
        val request = ConsentRequestBuilder().setLevel(ConsentRequest.Level.MUST).setFallbackLevel(ConsentRequest.Level.MUST)
        request.setLicensed(AppHelper.checkLicense(activity.application))
        consentManager.submitRequest(request)
    }

    /**
     * The coordinate reference is fallbackType's precision converted to a preference string, or
     * "epsg:4326" when fallbackType is null, as in formatCoord's only call. UTM and MGRS
     * formatters take no reference, and Proj4 passes coordType.precision directly.
     */
    private fun createFormatter(context: Context, coordType: CoordinateFormat, fallbackType: CoordinateFormat?): LocationFormatter? {
        val fallbackPrefKey = if (fallbackType != null) {
            AppHelper.srsCodeToPrefString(fallbackType.precision)
        } else
            null
        val coordRef = fallbackPrefKey ?: "epsg:4326"

        return when (coordType.type) {
            CoordinateFormat.CoordinateType.LatLon -> CoordFormatFactory.DegreeFormatter(context, coordRef)
            CoordinateFormat.CoordinateType.LatLonDegMin -> CoordFormatFactory.DegMinFormatter(context, coordRef)
            CoordinateFormat.CoordinateType.LatLonDegMinSec -> CoordFormatFactory.DegMinSecFormatter(context, coordRef)
            CoordinateFormat.CoordinateType.UTM -> CoordFormatFactory.UtmFormatter()
            CoordinateFormat.CoordinateType.MGRS -> CoordFormatFactory.MgrsFormatter()
            CoordinateFormat.CoordinateType.Proj4 -> CoordFormatFactory.ProjectedFormatter(context, coordType.precision)
            else -> null
        }
    }

    private fun readDefaultCoordType(context: Context, prefs: SharedPreferences): CoordinateFormat? {
        // Missing preferences default to "pref_def_coords_latlon" and "epsg:4326", which resolve
        // to the LatLon entry of coordTypes.
        return coordTypeFromPrefs(context, prefs.getString("pref_def_coord_format", "pref_def_coords_latlon") ?: "pref_def_coords_latlon", prefs.getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326")
    }

    /**
     * The three lat/lon formats match only with reference "epsg:4326"; any other reference, or an
     * unknown format, falls through to the code lookup. Example: "pref_def_coords_latlon.dm" with
     * "epsg:4326" gives the LatLonDegMin entry, while the same format with another reference gives
     * a new Proj4 format, or null.
     */
    private fun coordTypeFromPrefs(context: Context, format: String, coordRef: String): CoordinateFormat? {
        when (format) {
            "pref_def_coords_latlon" -> {
                if ("epsg:4326" == coordRef) return findCoordType(CoordinateFormat.CoordinateType.LatLon)
            }
            "pref_def_coords_latlon.dm" -> {
                if ("epsg:4326" == coordRef) return findCoordType(CoordinateFormat.CoordinateType.LatLonDegMin)
            }
            "pref_def_coords_latlon.dms" -> {
                if ("epsg:4326" == coordRef) return findCoordType(CoordinateFormat.CoordinateType.LatLonDegMinSec)
            }
            "pref_def_coords_mgrs" -> return findCoordType(CoordinateFormat.CoordinateType.MGRS)
            "pref_def_coords_utm" -> return findCoordType(CoordinateFormat.CoordinateType.UTM)
            "pref_def_coords_nztm" -> {
                val sysCode = 2193
                // A new object with an empty label is returned, not an entry of projTypes.
                return CoordinateFormat(CoordinateFormat.CoordinateType.Proj4, "", false, sysCode)
            }
        }

        val adMan = MapAppSpecificsProvider.getSpecifics(context)
        val projChecker = adMan.getCrsSupport(context)
        // A result of -1 means the reference string yielded no code, and the method then returns
        // null.
        val srsCode = AppHelper.prefStringToSrsCode(coordRef)
        if (srsCode != -1) {
            // The result of isGeographic becomes the format's third constructor argument.
            val canProject = projChecker.isGeographic(srsCode)
            return CoordinateFormat(CoordinateFormat.CoordinateType.Proj4, "", canProject, srsCode)
        }

        return null
    }

    /**
     * With a formatter, latitude and longitude are joined by a single space; otherwise the
     * coord_not_available string is returned.
     */
    fun formatCoord(ctx: Context, coordType: CoordinateFormat, lat: Double, lon: Double): String {
        createFormatter(ctx, coordType, null)?.let {
            return it.formatLatLon(lat, lon, " ")
        }

        if (fallbackCoords.containsKey(coordType)) {
            return ctx.getString(CommonStrings.coord_not_available)
        }

        return ctx.getString(CommonStrings.coord_not_available)
    }

    /**
     * Returns null for Proj4, since coordTypes holds no Proj4 entry.
     */
    fun findCoordType(type: CoordinateFormat.CoordinateType): CoordinateFormat? {
        coordTypes.forEach {
            if (it.type == type) {
                return it
            }
        }

        return null
    }

    fun loadDefaultCoordType(ctx: Context): CoordinateFormat? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return readDefaultCoordType(ctx, prefs)
    }

    /**
     * Appends " (alternate name)" only when alternateCode returns a nonzero code. Example: a code
     * with alternate 0 yields just its display name.
     */
    fun projLabel(ctx: Context, code: Int): String {
        val sb = StringBuilder(projRepo.getDisplayName(ctx, code))
        projRepo.alternateCode(code).also { altCode ->
            if (altCode != 0) {
                sb.append(" (")
                sb.append(projRepo.alternateName(altCode))
                sb.append(")")
            }
        }

        return sb.toString()
    }
}
