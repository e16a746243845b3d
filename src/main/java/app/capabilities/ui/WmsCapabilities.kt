/*
 * Holds parsed WMS capabilities as mutable data: service metadata, map request endpoints and
 * formats, and a tree of layers. Capability narrows its formats to a fixed list of image types,
 * and its root CRS codes to those CrsSupport accepts after WmsUrls.parseCrsCode. Layer lookups
 * reach only the root layer and its direct children. The toString methods build a tab-separated
 * text dump, and the outer one prints service before capability.
 */
package app.capabilities.ui

import com.miberen.mapapp.CrsSupport
import app.geo.WmsUrls
import geo2.BoundingBox
import geo2.GeoEnvelope
import app.kml.ValueStore

/**
 * WMS capabilities XML data
 */
class WmsCapabilities {
    /** The version of the capabilities. */
    var version: String? = null
    /** The text of a ServiceException or WMTException in the response. */
    var exceptionText: String? = null
    /** Base Url of the service's endpoint. */
    var baseUrl: String? = null
    /** The service info. */
    var service: ServiceInfo? = null
    /** The capabilities info. */
    var capabilities: Capability? = null

    /**
     * Service info.
     */
    class ServiceInfo {
        var name: String? = null
        var title: String? = null
        var abstractText: String? = null
        val keywords: ArrayList<String> = ArrayList()
        var onlineResource: String? = null
        var fees: String? = null
        var contactMail: String? = null
        var accessConstraints: String? = null

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("Name:\t").append(name)
            sb.append("\n")
            sb.append("Title:\t").append(title)
            sb.append("\n")
            sb.append("Abstract:\t").append(abstractText)
            sb.append("\n")

            // The keywords line appears only when there are keywords, and each keyword is followed
            // by a space. The newline after it is always written, so an empty list leaves a blank
            // line.
            if (keywords.isNotEmpty()) {
                sb.append("Keywords:\t")
                for (keyword in keywords) {
                    sb.append("$keyword ")
                }
            }

            sb.append("\n")
            sb.append("OnlineResource:\t").append(onlineResource).append("\n")
            sb.append("Fees:\t").append(fees).append("\n")
            sb.append("ContactMail:\t").append(contactMail).append("\n")
            sb.append("AccessContstraints:\t").append(accessConstraints).append("\n")

            return sb.toString()
        }
    }

    /**
     * Capabilities.
     */
    class Capability {
        val mapFormats: ArrayList<String> = ArrayList()
        var mapGetHref: String? = null
        var mapPostHref: String? = null
        var rootLayer: Layer? = null

        /**
         * Builds a new list on each access, keeping the order and any duplicates of mapFormats,
         * with exact, case-sensitive matching. For example, ["image/gif", "image/png"] gives
         * ["image/png"].
         */
        val supportedFormats: List<String>
            get() {
                val result = ArrayList<String>()
                for (format in mapFormats) {
                    if (supportedImageFormats.contains(format)) result.add(format)
                }

                return result
            }

        /**
         * Collects the root and its direct children whose names are neither null nor blank. Deeper
         * nested layers are not visited.
         */
        val queryableLayers: ArrayList<Layer>
            get() {
                val list = ArrayList<Layer>()
                rootLayer?.let { l ->
                    if (!l.name.isNullOrBlank()) list.add(l)
                    l.layers.forEach { sub ->
                        if (!sub.name.isNullOrBlank()) list.add(sub)
                    }
                }

                return list
            }

        /** The root layer's CRS codes that are supported, or null if there are none. */
        val supportedCrs: ArrayList<String>?
            get() {
                // Returns null when there is no root layer, its CRS list is empty, or no code
                // passes the filter. Otherwise it returns a new list in the original order.
                rootLayer?.let {
                    it.crsList?.let { input ->
                        if (!input.isEmpty()) {
                            // Only the parsed code is checked for support, but the result keeps
                            // the original CRS string.
                            return input.filterTo(ArrayList()) { crs -> CrsSupport.getInstance().isSupported(WmsUrls.parseCrsCode(crs)) }
                                .takeIf { list -> list.isNotEmpty() }
                        }
                    }
                }

                return null
            }

        /**
         * Checks the root first, then each direct child in order, and returns the first layer
         * whose name equals layerId. Grandchildren are never searched.
         */
        fun findLayer(layerId: String):Layer? {
            rootLayer?.let {
                if (it.name == layerId) return it
                val iter = it.layers.iterator()
                while (iter.hasNext()) {
                    val l = iter.next()
                    if (l.name == layerId) return l
                }
            }
            return null
        }

        /**
         * The GET endpoint is preferred, and this is null only when both endpoints are null.
         */
        val mapHref: String?
            get() = if (mapGetHref == null) mapPostHref else mapGetHref

        override fun toString(): String {
            val sb = StringBuilder()
            if (mapFormats.isNotEmpty()) {
                sb.append("MapFormats:\t")
                val iter = mapFormats.iterator()
                while (iter.hasNext()) {
                    sb.append(iter.next() + "  ")
                }
            }
            sb.append("\n")
            sb.append("getMapGetHref:\t ").append(mapGetHref).append("\n")
            sb.append("getMapPostHref:\t ").append(mapPostHref).append("\n\n")
            // Appends the root layer through Layer.toString, so only its title and name appear,
            // not its sublayers.
            sb.append("Layer:\n").append(rootLayer)

            return sb.toString()
        }

        /**
         * The parent field is never assigned in this class, so whatever fills the tree must set
         * it.
         */
        class Layer: ValueStore() {
            var name: String? = null
            var title: String? = null
            var abstractText: String? = null
            var boundingBox: GeoEnvelope? = null
            var extent: BoundingBox? = null

            /** The direct parent. Can be null. */
            var parent: Layer? = null
            var metadataUrl: MetadataUrl? = null
            val keywords = ArrayList<String>()
            val crsList = ArrayList<String>()
            val layers = ArrayList<Layer>()

            /**
             * Puts the separator only between entries, so ["EPSG:4326", "EPSG:3857"] gives
             * "EPSG:4326, EPSG:3857", and an empty list gives "".
             */
            fun joinCrs(sep: String = ", "): String {
                val len = crsList.size
                val sb = StringBuilder()
                var i = 0
                for (crs in crsList) {
                    sb.append(crs)
                    // The post-increment compares the index before raising it, so the last entry
                    // (index len - 1) gets no separator.
                    if (i++ < len - 1) sb.append(sep)
                }

                return sb.toString()
            }


            /**
             * Gives "Title (name)" when both are set, the bare name when the title is null, and an
             * empty string when both are null. For example, title "Roads" and name "roads" give
             * "Roads (roads)".
             */
            override fun toString(): String {
                val sb = StringBuilder()
                title?.let { sb.append(it) }
                name?.let { sb.append(if (sb.isNotEmpty()) " ($it)" else it ) }

                return sb.toString()
            }
        }

        class MetadataUrl(var href: String? = null, var format: String? = null)
    }

    /**
     * The list is shared by every instance and used by supportedFormats.
     */
    companion object {
        /** The supported image formats. */
        val supportedImageFormats: List<String> = listOf("image/png", "image/jpeg", "image/jpg")
    }

    /**
     * Writes a section only for each part that is non-null, and returns an empty string when both
     * are null.
     */
    override fun toString(): String {
        val sb = StringBuilder()

        service?.let {
            sb.append("Service:\n")
            sb.append("------------------------\n")
            sb.append(it.toString())
            sb.append("\n")
            sb.append("\n")
        }

        capabilities?.let {
            sb.append("Capabilities:\n")
            sb.append("------------------------\n")
            sb.append(it.toString())
            sb.append("\n")
        }

        return sb.toString()
    }
}
