/*
 * Holds WMTS capabilities: layers, tile matrix sets, and GetTile URL templates keyed by request
 * encoding. Layers refer to tile matrix sets only by identifier strings, so findLayer and
 * findTileMatrixSet resolve those links by linear search and return null when nothing matches. The
 * nested classes are mutable holders filled field by field.
 */
package app.wmts

import geo2.BoundingBox
import geo2.GeoEnvelope

class Capabilities {
    enum class Encoding {
        REST,
        KVP
    }

    val layers: ArrayList<Layer> = ArrayList()
    val tileMatrixSets: ArrayList<TileMatrixSet> = ArrayList()
    /**
     * At most one URL template per encoding, since a second put for the same key replaces the
     * first.
     */
    var getTileUrls: HashMap<Encoding, String> = HashMap()
    var encodings: ArrayList<Encoding> = ArrayList()

    // Returns the first layer that references the given tile matrix set.
    fun findLayer(tileMatrixSetId: String): Layer? {
        // An empty list throws instead of returning null, so layers must be filled before lookup;
        // a non-empty list with no match still returns null.
        if (this.layers.isEmpty())
            throw IllegalStateException("Layers list is empty.")
        var found: Layer? = null
        for (layer in this.layers) {
            for (locTileMatrixSetId in layer.tileMatrixSetIds) {
                if (locTileMatrixSetId ==  tileMatrixSetId) {
                    found = layer
                    // This break leaves only the inner loop; the check below stops the outer loop,
                    // so the earliest matching layer in list order wins.
                    break
                }
            }
            if (found != null)
                break
        }
        return found
    }

    // Returns the layer named layerId, else the first layer that references the tile matrix set.
    fun findLayer(layerId: String?, tileMatrixSetId: String): Layer? =
        layers.firstOrNull { it.identifier == layerId } ?: findLayer(tileMatrixSetId)

    fun findTileMatrixSet(tileMatrixSetId: String?): TileMatrixSet? {
        // A null id returns null without searching; with duplicate identifiers the first set in
        // the list is returned.
        if (tileMatrixSetId == null)
            return null
        var found: TileMatrixSet? = null
        for (tileMatrixSet in this.tileMatrixSets) {
            if (tileMatrixSetId ==  tileMatrixSet.identifier) {
                found = tileMatrixSet
                break
            }
        }
        return found
    }

    class Layer {
        var identifier: String? = null
        var title: String? = null
        var wgs84BoundingBox: BoundingBox? = null
        var tileMatrixSetIds: ArrayList<String> = ArrayList()
        var resourceUrl: ResourceUrl? = null
        var operation: Operation? = null
    }


    class Constraint {
        var name: String? = null
        var value: String? = null
    }

    class ResourceUrl {
        var format: String? = null
        var type: String? = null
        var template: String? = null
    }

    class Operation {
        var operationName: String? = null
        var constraint: Constraint? = null
    }

    class TileMatrix {
        var identifier: String? = null
        var scaleDenominator: Double = 0.0
        var zoomLevel: Int = 0
        /**
         * Fixed at two zero-filled slots; the array reference is val, so its elements are set in
         * place.
         */
        val topLeftCorner = DoubleArray(2)
        var matrixWidth: Int = 0
        var matrixHeight: Int = 0
        var tileWidth: Int = 0
        var tileHeight: Int = 0

        override fun toString(): String {
            return this.identifier ?: ""
        }
    }

    class TileMatrixSet {
        var identifier: String? = null
        var title: String? = null
        var crs: GeoEnvelope? = null
        val tileMatrices: ArrayList<TileMatrix> = ArrayList()
        var minZoom: Int = 0
        var maxZoom: Int = 0

        override fun toString(): String {
            // Null fields print literally, e.g. identifier "a" with no title gives "a (null)".
            return "$identifier ($title)"
        }
    }
}
