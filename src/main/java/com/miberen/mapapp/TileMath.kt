package com.miberen.mapapp

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Converts and transforms longitude and latitude values to "Google/OSM-like" tile- and zoom-levels.
 */
class TileMath {

    /**
     * Calculates approximate number or meters per pixel at given latitude and zoom-level.
     *
     * @param latitude The latitude. Values between -90 and 90.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param scaleFactor Can have values between 0 .. n and should be used with care. Default value is 1.
     * In doubt don't use it.
     *
     * @return The number of meters per pixel.
     */
    fun metersPerPixel(
        latitude: Double,
        zoomLevel: Int,
        tileSize: Int,
        scaleFactor: Float = 1f
    ): Double {
        // Degrees to radians; cos(latRad) shrinks the equator length toward the poles, so the
        // result reaches 0 at plus or minus 90.
        val latRad = latitude * (PI / 180.0)
        // World width in pixels at this zoom: tileSize * 2^zoom, e.g. 256 shl 2 = 1024. Long keeps
        // the shift from overflowing Int at high zoom levels.
        val x = tileSize.toLong() shl zoomLevel
        // earth circumference at the equator in meters
        return 4.007501668557849E7 * cos(latRad) / (x * scaleFactor)
    }

    /**
     * Calculates the tile-coordinates at given lat/lon values.
     *
     * @param latitude The latitude. Values between -90 and 90.
     * @param longitude The longitude. Values between -180 and 180.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param reuse The <tt>LongArray</tt> of length 2 to receive the calculated tile-coordinates &#40;x, y&#41;
     */
    fun latLonToTile(latitude: Double, longitude: Double, zoomLevel: Int, tileSize: Int, reuse: LongArray) {
        // Index 0 always receives x and index 1 receives y; callers read the array in that order.
        reuse[0] = lonToTileX(longitude, zoomLevel, tileSize)
        reuse[1] = latToTileY(latitude, zoomLevel, tileSize)
    }

    /**
     * Calculates the Y-coordinate of the tile containing the given latitude.
     *
     * @param latitude The latitude. Values between -90 and 90.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param clamp Clamp the y value if bigger or smaller. Default is true.
     */
    fun latToTileY(latitude: Double, zoomLevel: Int, tileSize: Int, clamp: Boolean = true): Long {
        return yToTileIndex(latToPixelY(latitude, zoomLevel, tileSize), zoomLevel, tileSize, clamp)
    }

    /**
     * Converts given Y-coordinate to the tile index.
     *
     * @param y The Y-coordinate.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param clamp Clamp the y value if bigger or smaller. Default is true.
     *
     * @return The tile-coordinate of given y-value.
     */
    fun yToTileIndex(y: Double, zoomLevel: Int, tileSize: Int, clamp: Boolean): Long {
        // Fractional tile index; a y of 300 with tileSize 256 gives 1.17, which truncates to tile
        // 1.
        var yt = y / tileSize
        if (clamp) {
            val tilesNum = 2.0.pow(zoomLevel.toDouble())
            // Clamped into 0 .. 2^zoom - 1, so a latitude outside the Mercator range still maps to
            // the first or last tile row.
            yt = min(max(yt, 0.0), tilesNum - 1)
        } else if (yt < 0) {
            // toLong() truncates toward zero, so -0.3 would become tile 0. Subtracting 1 first
            // gives -1.3, which truncates to -1, the tile left of or above the origin. An exact
            // negative such as -1.0 becomes -2.
            yt = yt - 1
        }
        return yt.toLong()
    }

    /**
     * Converts latitude to y-map-pixel coordinate.
     * @param latitude The latitude. Values between -90 and 90.
     *
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     *
     * @return The y map-pixel coordinate.
     */
    fun latToPixelY(latitude: Double, zoomLevel: Int, tileSize: Int): Double {
        // Spherical Mercator: the value is asinh(tan(lat)), written as 0.5 * ln((1 + sin) / (1 -
        // sin)).
        val latRadians = latitude * (PI / 180.0)
        // At plus or minus 90 degrees the ratio becomes infinite or zero, so y is not finite.
        // Clamping only happens later, in yToTileIndex.
        val asinhOfTan = ln((1.0 + sin(latRadians)) / (1.0 - sin(latRadians))) / 2.0
        // Normalised to 0 at the top and 1 at the bottom, since y grows southward. Latitude 0
        // gives 0.5.
        val yd = 0.5 - asinhOfTan / (2.0 * PI)
        val y = tileSize.toLong() shl zoomLevel
        return y * yd
    }

    /**
     * Calculates the X-coordinate of the tile containing the given longitude.
     *
     * @param longitude The longitude. Values between -180 and 180.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param clamp Clamp the x value if bigger or smaller. Default is true.
     */
    fun lonToTileX(longitude: Double, zoomLevel: Int, tileSize: Int, clamp: Boolean = true): Long {
        return xToTileIndex(lonToPixelX(longitude, zoomLevel, tileSize), zoomLevel, tileSize, clamp)
    }

    /**
     * Converts given X-coordinate to the tile index.
     *
     * @param x The X-coordinate.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param clamp Clamp the x value if bigger or smaller. Default is true.
     *
     * @return The tile-coordinate of given x-value.
     */
    fun xToTileIndex(x: Double, zoomLevel: Int, tileSize: Int, clamp: Boolean): Long {
        // Same truncation and clamping rules as yToTileIndex, applied to x.
        var xt = x / tileSize
        if (clamp) {
            val tilesNum = 2.0.pow(zoomLevel.toDouble())
            xt = min(max(xt, 0.0), tilesNum - 1)
        } else if (xt < 0) {
            // Shifts negative values so that truncation toward zero still lands on the tile to the
            // left.
            xt = xt - 1
        }
        return xt.toLong()
    }

    /**
     * Converts longitude to x-map-pixel coordinate.
     * @param longitude The longitude. Values between -180 and 180.
     *
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @return The x map-pixel coordinate.
     */
    fun lonToPixelX(longitude: Double, zoomLevel: Int, tileSize: Int): Double {
        // World width in pixels; longitude -180 maps to 0 and +180 maps to this value. There is no
        // wrap-around here.
        val mapSize = tileSize.toLong() shl zoomLevel
        // Example: longitude 0 at zoom 1 with 256-pixel tiles gives 0.5 * 512 = 256.
        return ((longitude + 180) / 360) * mapSize
    }

    /**
     * Calculates the lat/lon values at given tile-coordinates.
     *
     * @param tileX The tile-x-coordinate.
     * @param tileY The tile-y-coordinate.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @param reuse The <tt>DoubleArray</tt> of size 2 to receive the lat/lon values &#40;LAT. LON&#41;
     */
    fun tileToLatLon(tileX: Long, tileY: Long, zoomLevel: Int, tileSize: Int, reuse: DoubleArray) {
        // Output order is lat at index 0 and lon at index 1, the reverse of latLonToTile.
        reuse[1] = tileXToLon(tileX, zoomLevel, tileSize)
        reuse[0] = tileYToLat(tileY, zoomLevel, tileSize)
    }

    /**
     * Calculates latitude at given tile-y-coordinate.
     * @param tileY The y-coordinate to calculate the latitude at.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @return The latitude.
     */
    fun tileYToLat(tileY: Long, zoomLevel: Int, tileSize: Int): Double {
        // Uses the tile's top-left pixel, so the latitude returned is the tile's northern edge.
        return pixelYToLat((tileY * tileSize).toDouble(), zoomLevel, tileSize)
    }

    /**
     * Calculates latitude at given map-pixel-y-coordinate.
     * @param pixelY The map-pixel-y-coordinate to calculate the latitude at.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @return The latitude.
     */
    fun pixelYToLat(pixelY: Double, zoomLevel: Int, tileSize: Int): Double {
        val y = tileSize.toLong() shl zoomLevel
        // Inverse of latToPixelY: pixelY 0 gives +PI, and y / 2 gives 0, which is latitude 0.
        val asinhOfTan = 2.0 * PI * (0.5 - pixelY / y)
        // 90 - 360 * atan(e^-v) / PI is the inverse Gudermannian in degrees. With v = 0 this gives
        // 90 - 360 * (PI / 4) / PI = 0.
        return 90 - 360 * atan(exp(-asinhOfTan)) / PI
    }

    /**
     * Calculates longitude at given tile-x-coordinate.
     * @param tileX The tile-x-coordinate to calculate the longitude at.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @return The longitude.
     */
    fun tileXToLon(tileX: Long, zoomLevel: Int, tileSize: Int): Double {
        // Uses the left pixel edge of the tile, so the longitude returned is the tile's western
        // boundary.
        return pixelXToLon((tileX * tileSize).toDouble(), zoomLevel, tileSize)
    }

    /**
     * Calculates longitude at given map-pixel-x-coordinate.
     * @param pixelX The map-pixel-x-coordinate to calculate the longitude at.
     * @param zoomLevel The zoom-level. Values between 0 and 22 (<tt>tilePixelSize</tt> depending)
     * @param tileSize The tile pixel size.
     * @return The longitude.
     */
    fun pixelXToLon(pixelX: Double, zoomLevel: Int, tileSize: Int): Double {
        val e = tileSize.toLong() shl zoomLevel
        // Example: pixelX equal to half the world width gives longitude 0.
        return (pixelX / e - 0.5) * 360
    }

}
