package com.miberen.mapapp

import android.graphics.Bitmap
import android.view.View
import app.bulkdownload.WaypointStore
import app.geo.CoordinateFormat
import app.geo.DoubleValue
import app.geo.Logger
import app.geo.MgrsConverter
import app.geo.UtmMgrsConverter
import geo2.NamedLocation
import java.io.IOException
import java.util.regex.Pattern

class AddWaypointFromCoordinatesActivity {


    object NewSettingsFactory : (() -> UtmMgrsConverter) {

        override fun invoke(): UtmMgrsConverter {
            return UtmMgrsConverter()
        }
    }

    object NewLayerFactory : (() -> MgrsConverter) {
        override fun invoke(): MgrsConverter = MgrsConverter()
    }

    object DefaultZeroValueFactory : () -> DoubleValue {
        override fun invoke(): DoubleValue {
            return DoubleValue(0.0)
        }
    }

    object UtmZonePatternProvider : (() -> Pattern) {
        override fun invoke(): Pattern {
            // Matches a UTM zone such as "32U" or "32 U": one or two digits, optional spaces, then
            // one latitude band letter from C to X.
            return Pattern.compile("([0-9]{1,2}) *([C-X]{1})")
        }
    }

    class AddressTextUpdater(private val coordinate: Coordinate, private val activity: AddWaypointFromCoordinatesActivity) : (String?) -> Unit {

        override fun invoke(address: String?) {
            // Null or blank lookups leave the address text and its visibility untouched.
            if (!address.isNullOrBlank()) {
                coordinate.address = address
                val adrTV = activity.adrTV
                adrTV.text = address
                adrTV.visibility = View.VISIBLE
            }
        }
    }

    class ErrorLogListener : SignInListener {

        override fun onError(errorCode: SignInListener.SignInError, msg: String?) {
            Logger.logDebug(msg)
        }
    }

    /**
     * Returns null when rendering fails with an IOException; the preview view is dropped in that
     * case.
     */
    private fun renderMinimap(coordinate: Coordinate): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = minimapRenderer.renderMarker(coordinate.lat, coordinate.lon)
        } catch (e: IOException) {
            Logger.logException(e)
            previewImageView = null
        }
        return bitmap
    }


    private fun saveWaypoint(label: String, coordinate: Coordinate, extraLabel: String? = null): NamedLocation {
        val namedLocation = NamedLocation(label, coordinate.lat, coordinate.lon, System.currentTimeMillis())
        if (!extraLabel.isNullOrBlank()) {
            namedLocation.label2 = extraLabel
        }
        // Altitude is set only once an elevation has been loaded, so an unloaded value of 0 is
        // never saved as a real altitude.
        if (elevationLoaded) {
            namedLocation.altitude = elevationValue
        }
        // A folderId of -1 means no folder was picked; any other value is stored in lastUsed.
        if (folderId != -1L) {
            namedLocation.lastUsed = folderId!!
        }
        namedLocation.sourceType = 12
        val store = WaypointStore.getInstance(this)
        store.insertWaypointRow(namedLocation)
        return namedLocation
    }

    private fun parseCoordinates(cf: CoordinateFormat, plugVal: Coordinate): Coordinate? {

        when (cf.type) {
            CoordinateFormat.CoordinateType.LatLon -> {
                val lonStr = lonET.text.toString().trim()
                val latStr = latET.text.toString().trim()
                val coord = parseDecimalFor(lonStr, latStr)

                // Without reference systems, or with none selected, the parsed values are already
                // latitude/longitude and are returned unchanged, named after the chosen format.
                if (isNoRefSystems || refSystem == null) {
                    coord?.name = cf.label
                    return coord
                }

                // input is given in the selected reference system, convert it through the projection registry
                projReg.s(refSystem!!.precision, coord!!.lon, coord.lat, projResult, true, false)
                // The projection writes the result into projResult as x then y, so index 1 is
                // taken as latitude and index 0 as longitude when building the Coordinate.
                val rc = Coordinate(projResult[1], projResult[0])
                rc.name = refSystem!!.label
                return rc
            }
            CoordinateFormat.CoordinateType.LatLonDegMinSec, CoordinateFormat.CoordinateType.LatLonDegMin -> {
                val isDegMin = (cf.type == CoordinateFormat.CoordinateType.LatLonDegMin)

                val lonDegStr = lonDegET.text.toString().trim()
                val lonMinStr = lonMinET.text.toString().trim()
                val lonSecStr = if (isDegMin) "" else lonSecET.text.toString().trim()

                val latDegStr = latDegET.text.toString().trim()
                val latMinStr = latMinET.text.toString().trim()
                val latSecStr = if (isDegMin) "" else latSecET.text.toString().trim()

                // Returns null when the degree/minute/second fields do not parse; for the
                // degree-minute format the seconds strings are passed empty.
                val coord = parseDegMinSecFor(lonDegStr, lonMinStr, lonSecStr, latDegStr, latMinStr, latSecStr) ?: return null

                if (isNoRefSystems || refSystem == null) {
                    coord.name = cf.label
                    return coord
                }

                projReg.s(refSystem!!.precision, coord.lon, coord.lat, projResult, true, false)
                val rc = Coordinate(projResult[1], projResult[0])
                rc.name = refSystem?.label
                return rc
            }
            CoordinateFormat.CoordinateType.MGRS -> {
                val mgrsStr = mgrsET.text.toString()
                val c = parseMgrsFor(mgrsStr) ?: return null
                c.name = cf.label
                return c
            }
            CoordinateFormat.CoordinateType.UTM -> {
                val eastingStr = eastingET.text.toString().trim()
                val northingStr = northingET.text.toString().trim()
                val zoneStr = utmZoneET.text.toString()

                val c = parseUtmFor(zoneStr, eastingStr, northingStr) ?: return null
                c.name = cf.label
                return c
            }
            // Plugin formats parse their own input, so the value handed in by the caller is
            // returned as is.
            CoordinateFormat.CoordinateType.Plugin -> {
                return plugVal
            }
            else -> {
                val eastingStr = eastingET.text.toString().trim()
                val northingStr = northingET.text.toString().trim()
                return projectFor(cf, eastingStr.toDouble(), northingStr.toDouble())
            }
        }
    }

}
