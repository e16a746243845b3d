/*
 * Declares the conversions a map projection offers between lon/lat, projected coordinates, pixels
 * and tile indices at a given zoom and tile size. Each conversion takes a reuse object of its
 * result type. ProjectionTransformer reads the corner point after tileCornerToProjected and
 * tileCornerToLonLat without using their return values, so implementations must write their result
 * into reuse. The clamp flags default to false.
 */
package projection

import geo2.DoublePoint
import geo2.GeoEnvelope
import geo2.LongPoint

/** A map projection: converts between lon/lat, projected coordinates, pixels and tile indices at a zoom level. */
interface TileProjection {
    /**
     * srid is the EPSG code that ProjectionTransformer stamps on projected envelopes.
     */
    val srid: Int

    val bounds: GeoEnvelope

    fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, clamp: Boolean = false): DoublePoint

    fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    fun metersPerPixel(lon: Double, lat: Double, zoom: Int, density: Float, tileSize: Int): Double

    fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean = false): LongPoint

    fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint

    fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean = false): LongPoint

    fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, clamp: Boolean = false): DoublePoint

    fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    fun projectedToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean = false): LongPoint

    fun tileCornerToProjected(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    fun tileCornerToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint

    /**
     * A class that delegates this interface forwards copy() too, so it returns the delegate's kind
     * of projection.
     */
    fun copy(): TileProjection

    companion object {
        /** The tile of [projection] at [zoom] that holds the point [x], [y] given in the projection's own coordinates. */
        fun project(projection: TileProjection, x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint =
            projection.lonLatToTile(x, y, zoom, tileSize, reuse, clamp)
    }
}
