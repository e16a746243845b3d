package com.miberen.mapapp

import android.content.Context
import android.location.Location
import geo2.BoundingBox
import geo2.GeoPoint2

/**
 * Central formatting functions for coordinates.
 */
abstract class CoordinateFormatter : LocationFormatter {

    abstract override fun getFormatName(ctx: Context): String

    /**
     * A string representation of the North-East and South-West corners, the two parts joined by [sep].
     */
    override fun formatPoint(bbox: BoundingBox, sep: String): String {
        val swLon = bbox.west
        val neLon = bbox.east
        val neLat = bbox.north
        val swLat = bbox.south

        // The ";" separator is split apart again, so it must not occur inside a formatted latitude
        // or longitude value.
        val sw = formatLatLon(swLat, swLon, ";").split(";").toTypedArray()
        val ne = formatLatLon(neLat, neLon, ";").split(";").toTypedArray()

        // Pairs the north latitude with the west longitude, then the south latitude with the east
        // longitude, e.g. "N50 - E8" + sep + "N49 - E9" style ranges per axis.
        return ne[0] + " - " + sw[1] + sep + sw[0] + " - " + ne[1]
    }

    override fun formatLatLonWithType(ctx: Context, lat: Double, lon: Double, sep: String): String {
        val formatName = getFormatName(ctx)
        val ctrlTxt = StringBuilder(formatLatLon(lat, lon, sep))
        // A blank format name adds nothing, so output never ends in an empty "()" suffix.
        if (!formatName.isBlank()) {
            ctrlTxt.append("$sep($formatName)")
        }

        return ctrlTxt.toString()
    }

    /**
     * Create a string representation of the given geographic location.
     *
     * @param gp  The point.
     * @param sep A separator between latitude and longitude.
     * @return The string representation of the point.
     */
    override fun formatObjectWithType(ctx: Context, gp: GeoPoint2, sep: String): String {
        // Delegates to formatLatLonWithType so points and locations share one layout.
        return formatLatLonWithType(ctx, gp.latitude, gp.longitude, sep)
    }

    /**
     * Create a string representation of the given location.
     *
     * @param location A location.
     * @param sep The separator.
     * @return The string representation of the location.
     */
    override fun formatLocationWithType(ctx: Context, location: Location, sep: String): String {
        return formatLatLonWithType(ctx, location.latitude, location.longitude, sep)
    }

    /**
     * Create a string representation of the given geographic location.
     *
     * @param gp  The point.
     * @param sep A separator between latitude and longitude.
     * @return The string representation of the point.
     */
    override fun formatObject(gp: GeoPoint2, sep: String): String {
        return formatLatLon(gp.latitude, gp.longitude, sep)
    }

    /**
     * Create a string representation of the given location.
     *
     * @param location A location.
     * @param sep The separator.
     * @return The string representation of the location.
     */
    override fun formatLocation(location: Location, sep: String): String {
        return formatLatLon(location.latitude, location.longitude, sep)
    }
}
