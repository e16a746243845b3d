package app.geo

import com.miberen.mapapp.TileMath
import geo2.BoundingBox
import geo2.GeoEnvelope
import app.capabilities.ui.WmsCapabilities
import projection.ProjectionTransformer
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Helper for WMS
 *
 */
class WmsUrls {
    /**
     * Reused per instance; not thread-safe to share one instance across threads without care.
     */
    private val ctf = ProjectionTransformer()
    private val bbox = BoundingBox()

    /**
     * Joins values in the order given, e.g. [7.5, 50.0, 8.0, 50.25] gives "7.5,50,8,50.25"; an
     * empty array gives "".
     */
    fun joinCoords(coords: DoubleArray, joinChar: String = ","): String {
        val sb = StringBuilder()
        val l = coords.size
        for (i in coords.indices) {
            sb.append(format.format(coords[i]))
            if (i < l - 1) sb.append(joinChar)
        }
        return sb.toString()
    }

    /**
     * Locale.US forces "." as decimal separator whatever the device locale, as WMS URLs need it.
     * Up to nine fraction digits, with no trailing zeros, so 1.0 prints "1".
     */
    private val format = DecimalFormat("##.#########", DecimalFormatSymbols(Locale.US))

    /**
     * YX writes south,west,north,east (latitude first); every other order writes
     * west,south,east,north.
     */
    fun formatBBox(projBBox: GeoEnvelope, axisOrder: app.capabilities.ui.AxisOrder): String {
        return when (axisOrder) {
            app.capabilities.ui.AxisOrder.YX -> joinCoords(
                    doubleArrayOf(
                            projBBox.south,
                            projBBox.west,
                            projBBox.north,
                            projBBox.east
                    )
            )
            else -> joinCoords(
                    doubleArrayOf(
                            projBBox.west,
                            projBBox.south,
                            projBBox.east,
                            projBBox.north
                    )
            )
        }
    }

    /**
     * Helper functions for resolving the WMS GetCapapbilities URL as well as the
     * tile or image request.
     */
    companion object WmsHelper {
        private val tileMath = TileMath()

        /**
         * Presence checks run on a trimmed lowercase copy, but the untrimmed baseUrl is what gets
         * appended.
         */
        fun buildCapabilitiesUrl(baseUrl: String, version: String?): String {
            val lc = baseUrl.lowercase().trim()
            val sb = StringBuilder()

            if (!lc.startsWith("http://") && !lc.startsWith("https://")) {
                sb.append("http://")
            }

            sb.append(baseUrl)

            if (!lc.contains("SERVICE=WMS".lowercase())) {
                AppFiles.appendQueryMarker(sb)
                sb.append("SERVICE=WMS")
            }

            if (!lc.contains("REQUEST=GetCapabilities".lowercase())) {
                AppFiles.appendQueryMarker(sb)
                sb.append("REQUEST=GetCapabilities")
            }

            // VERSION is added only if the URL has no version parameter; a version already in the
            // URL wins over the argument, and null falls back to "1.1.1".
            if (!lc.contains("version=")) {
                AppFiles.appendQueryMarker(sb)
                sb.append("VERSION=")
                sb.append(version ?: "1.1.1")
            }

            return sb.toString()
        }

        /**
         * Drops everything from the first '?', so "a/wms?x=1" gives "a/wms"; a URL without '?' is
         * returned unchanged.
         */
        fun stripQuery(serviceUrl: String): String {
            val idx = serviceUrl.indexOf('?')
            return if (idx != -1) serviceUrl.substring(0, idx) else serviceUrl
        }

        /**
         * Returns the GetMap href of the capabilities if it is not blank.
         * Otherwise the [WmsCapabilities.version] value without its query part is returned,
         * or null if that is not set.
         */
        fun resolveCapsTitle(capsInfo: WmsCapabilities): String? {
            // A blank href counts as missing, so the version fallback is used.
            val hrefTxt = capsInfo.capabilities?.mapGetHref
            return if (hrefTxt != null && !hrefTxt.isBlank()) hrefTxt else capsInfo.version?.let { stripQuery(it) }
        }

        /**
         * Looks for keywords to technologies and returns the appropriate file extension (including the dot).
         * Supported: png, jpeg/jpg
         * @param imgType The MIME type expression
         * @return The file extension (including the dot), or null if not supported
         */
        fun imageExtension(imgType: String?): String? {
            if (imgType == null) return null

            // "png" is checked first, so an expression naming both png and jpeg yields ".png".
            val lc = imgType.trim().lowercase()
            return if (lc.contains("png")) ".png" else if (lc.contains(
                    "jpg"
                ) || lc.contains("jpeg")
            ) ".jpg" else null
        }

        /**
         * Takes a list of layers and joins their names by ",".
         * @param layers The layers to join.
         * @return The joined string.
         */
        fun joinLayerNames(layers: MutableList<app.capabilities.ui.WmsCapabilities.Capability.Layer>): String {
            val sb = StringBuilder()
            val l = layers.size
            for ((i, layer) in layers.withIndex()) {
                // Layers without a name are skipped entirely.
                val name = layer.name ?: continue

                val namePart: String = name.trim()
                sb.append(namePart)
                if (i < l - 1) sb.append(",")
            }
            return sb.toString()
        }

        fun splitLayers(layers: String): Array<String> {
            // No trimming is done, so "a, b" gives "a" and " b"; an empty string gives one empty
            // element.
            return layers.split(",").toTypedArray()
        }

        /**
         * The first matching code wins in this order: 3857, 4326, 900913, then a plain "epsg:<n>".
         * Returns -1 if nothing matches or the number does not parse.
         */
        fun parseCrsCode(wmsCRSTypeString: String): Int {
            var wmsCRSType = -1
            val lc = wmsCRSTypeString.trim().lowercase()
            if (lc.contains("3857")) {
                return 3857
            } else if (lc.contains("4326")) {
                return 4326
            } else if (lc.contains("900913")) {
                return 900913
            } else if (lc.contains("epsg:")) {
                // Cuts off the first five characters, the length of "epsg:".
                val valueTxt = lc.substring(5, lc.length)
                try {
                    wmsCRSType = valueTxt.toInt()
                } catch (e: NumberFormatException) {
                    // ignore
                }
            }
            return wmsCRSType
        }
    }

}
