/*
 * Adapts a WMTS tile matrix set to TileProjection by forwarding every member, copy() included, to
 * a TargetProjProjection. That projection is built from the set's EPSG code and a computed zoom-0
 * extent.
 */
package projection

import app.geo.TileMatrixHelper
import app.wmts.Capabilities
import geo2.GeoEnvelope

/**
 * The tile projection of a WMTS tile matrix set in its own CRS: at each zoom level the tile grid of the set's matrix
 * of that level (its top left corner, tiles halving from level to level), as a [TargetProjProjection] whose target
 * bounds are the grid's extent at zoom level 0.
 */
class TileMatrix private constructor(
    private val tileMatrixSet: Capabilities.TileMatrixSet,
    private val projection: TargetProjProjection
) : TileProjection by projection {

    constructor(capabilities: Capabilities, tileMatrixSet: Capabilities.TileMatrixSet) :
        this(tileMatrixSet, TargetProjProjection(TileMatrixHelper.getEpsgCode(tileMatrixSet), zoomZeroBounds(capabilities, tileMatrixSet)))

    /** The extent of the set's matrix at [zoom] in the set's CRS, or the projection's bounds where the set has none. */
    fun tileBounds(zoom: Int): GeoEnvelope {
        val tm = tileMatrixSet.tileMatrices.firstOrNull { it.zoomLevel == zoom } ?: return bounds
        val (east, south) = TileMatrixHelper.getTileBottomRight(tm)
        return GeoEnvelope(tm.topLeftCorner[0], south, east, tm.topLeftCorner[1], srid)
    }

    private companion object {
        /** The first matrix's grid scaled up to zoom level 0 (the reader keeps the tile's pixel width in matrixWidth); the lon/lat box is the box of the set's layer. */
        fun zoomZeroBounds(capabilities: Capabilities, tileMatrixSet: Capabilities.TileMatrixSet): GeoEnvelope {
            // The lowest zoom level is used, and a set with no matrices throws, so construction
            // fails.
            val tm = tileMatrixSet.tileMatrices.minByOrNull { it.zoomLevel } ?: throw IllegalArgumentException("no tile matrix in ${tileMatrixSet.identifier}")
            // 0.00028 is the WMTS standard 0.28 mm pixel, so scaleDenominator times it gives
            // metres per pixel for a metre-based CRS. Multiplying by the tile's pixel width and by
            // 2^zoomLevel gives the square level-0 span, for example 1e6 × 0.00028 × 256 × 4 =
            // 286720 at level 2.
            val span = tm.scaleDenominator * 0.00028 * tm.matrixWidth * (1L shl tm.zoomLevel)
            val west = tm.topLeftCorner[0]
            val north = tm.topLeftCorner[1]
            return GeoEnvelope(west, north - span, west + span, north, TileMatrixHelper.getEpsgCode(tileMatrixSet)).apply {
                // The lon/lat box stays null when the set has no identifier or no layer matches
                // it.
                bounds = tileMatrixSet.identifier?.let { capabilities.findLayer(it)?.wgs84BoundingBox }
            }
        }
    }
}
