package com.miberen.mapapp

import java.util.Locale
import kotlin.math.pow

/**
 * Information about where tiles can be obtained from.
 *
 */

abstract class UrlTileSource protected constructor(private val baseURL: String, private val suffix: String?) : TileSourceInfo {

    /**
     * Subclasses start every URL with this name. Only the OSM source normalizes it to end with a
     * slash.
     */
    override fun getName(): String = baseURL

    override fun getMinZoom(): Int = 0

    override fun getCopyright(): String? = suffix

    override fun getMaxZoomFor(pos: Int): Int {
        return 0
    }

    override fun getTileSizeFor(pos: Int): Int {
        return 0
    }

    /**
     * Path layout base/zoom/column/row. For example, zoom 3, column 4, row 2 gives base/3/4/2
     * followed by the suffix.
     */
    class OsmTileSource(baseUrl: String, suffix: String? = null) :
        UrlTileSource(ensureTrailingSlash(baseUrl), suffix) {
        override fun getUrlTemplate(): String = "osm"

        override fun buildTileUrl(column: Long, row: Long, zoom: Int): String {
            val sb = StringBuilder(name)
            sb.append(zoom)
            sb.append("/")
            sb.append(column)
            sb.append("/")
            sb.append(row)
            // The suffix is appended directly, with no separator.
            if (copyright != null) sb.append(copyright)
            return sb.toString()
        }
    }

    class GoogleTileSource(baseUrl: String, suffix: String?) : UrlTileSource(baseUrl, suffix) {
        override fun getUrlTemplate(): String = "google"

        /**
         * The parameters are appended directly to the base URL with no separator. For example,
         * column 4, row 2, zoom 3 gives x=4&y=2&z=3.
         */
        override fun buildTileUrl(column: Long, row: Long, zoom: Int): String {
            val sb = StringBuilder(name)
            sb.append("x=$column")
            sb.append("&y=$row")
            sb.append("&z=$zoom")
            if (copyright != null) sb.append(copyright)
            return sb.toString()
        }
    }

    /**
     * Zoom/row/column layout, which swaps column and row compared with OSM. The base URL is not
     * given a trailing slash.
     */
    class ZyxTileSource(baseUrl: String, suffix: String?) : UrlTileSource(baseUrl, suffix) {
        override fun getUrlTemplate(): String = "zyx"

        override fun buildTileUrl(column: Long, row: Long, zoom: Int): String {
            val sb = StringBuilder(name)
            sb.append(zoom)
            sb.append("/")
            sb.append(row)
            sb.append("/")
            sb.append(column)
            if (copyright != null) sb.append(copyright)
            return sb.toString()
        }
    }

    class TmsTileSource(baseUrl: String, suffix: String?) : UrlTileSource(baseUrl, suffix) {
        /**
         * The delegate is built from the same base and suffix, so its URLs get a trailing slash
         * even though this source's own name does not.
         */
        private val osm = OsmTileSource(baseUrl, suffix)
        override fun getUrlTemplate(): String = "tms"

        override fun buildTileUrl(column: Long, row: Long, zoom: Int): String {
            // Flips the row axis. At zoom 3 there are 8 rows, so row 2 becomes 8 - 2 - 1 = 5.
            val rowNew = (2.0.pow(zoom) - row - 1).toLong()
            return osm.buildTileUrl(column, rowNew, zoom)
        }
    }

    class BingTileSource(baseUrl: String, copyrightSuffix: String?, geoLookup: Boolean) : UrlTileSource(baseUrl, copyrightSuffix) {

        private val suffixGeoData: String?

        override fun getMinZoom(): Int = 1

        override fun getUrlTemplate(): String = "bing"

        init {
            val sb = StringBuilder()
            if (copyrightSuffix != null) sb.append(copyrightSuffix)
            if (geoLookup) {
                val locale = Locale.getDefault()
                sb.append(if (copyrightSuffix == null) '?' else '&').append("mkt=").append(locale.language).append('-').append(locale.country)
            }
            // The value is null when empty, so buildTileUrl appends nothing.
            suffixGeoData =
                if (sb.isNotEmpty()) sb.toString() else null
        }

        /**
         * Emits one digit per level, from the highest bit down: +1 if the x bit is set, +2 if the
         * y bit is set. For example, x=3, y=5, zoom 3 gives "213". Zoom 0 gives an empty key.
         */
        private fun toQuadKey(tileX: Long, tileY: Long, levelOfDetail: Int): String {
            val digits = StringBuilder()

            for (i in levelOfDetail downTo 1) {
                var digit = '0'
                val mask = 1L shl (i - 1)

                if ((tileX and mask) != 0L) {
                    digit++
                }
                if ((tileY and mask) != 0L) {
                    digit++
                    digit++
                }
                digits.append(digit)
            }
            return digits.toString()
        }

        override fun buildTileUrl(column: Long, row: Long, zoom: Int): String {
            val quadkey = toQuadKey(column, row, zoom)
            val sb = StringBuilder()
            sb.append(name)
            sb.append(quadkey)
            if (suffixGeoData != null) sb.append(suffixGeoData)
            return sb.toString()
        }
    }

    companion object {

        /**
         * Add a trailing slash to the given URL if missing.
         *
         * @param baseUrl The URL.
         * @return The URL with a trailing slash.
         */
        private fun ensureTrailingSlash(baseUrl: String): String {
            // A URL that already ends with a slash is returned unchanged.
            if (!baseUrl.endsWith("/")) {
                return "$baseUrl/"
            }
            return baseUrl
        }
    }
}
