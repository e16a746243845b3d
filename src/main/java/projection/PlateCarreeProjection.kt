/*
 * Maps plain longitude and latitude onto a square tile pyramid whose pixel width at a zoom is
 * tileSize shifted left by zoom. Longitude is spread over x, and latitude over y, running from
 * north at 0 down to south at the bottom edge. Projected coordinates are the degrees themselves,
 * so the projected and lon/lat conversions copy values through. Tile corners go through the
 * inherited scaleTile to a pixel and then through pixelToLonLat, using a per-instance scratch
 * point held under a lock.
 */
package projection

import geo2.BoundingBox
import geo2.DoublePoint
import geo2.GeoEnvelope
import geo2.LongPoint
import kotlin.math.cos

/**
 * Equirectangular (plate carrée) projection of plain lon/lat coordinates (EPSG:4326).
 */
class PlateCarreeProjection : AbstractTileProjection() {

    companion object PlateCarreeCompanion {
        /**
         * Shared by every instance through the companion, so bounds returns the same envelope
         * object everywhere. Its lon/lat box is cut to ±85 degrees latitude while the envelope
         * spans ±90.
         */
        private val worldBounds =
            GeoEnvelope(-180.0, -90.0, 180.0, 90.0, 4326).apply {
                bounds = BoundingBox(85.0, 180.0, -85.0, -180.0)
            }
    }

    private val scratchPoint = DoublePoint()

    override val srid: Int = 4326

    override val bounds: GeoEnvelope = worldBounds

    override fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        val mx = 180
        val px = (mx + lon) / (mx * 2)
        // Despite the name this is the world width in pixels. At zoom 0 with 256-pixel tiles, lon
        // 0 gives x 128, lat 0 gives y 256 - 0.5 * 256 = 128, and lat 90 gives y 0.
        val numTiles = tileSize.toLong() shl zoom
        reuse.x = px * numTiles
        reuse.y = numTiles - (lat + 90) / mx * numTiles

        return reuse
    }

    override fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val numTiles = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = (x / numTiles - 0.5) * 360.0
        reuse.y = -((y / numTiles - 0.5) * 180.0)
        return reuse
    }

    override fun metersPerPixel(lon: Double, lat: Double, zoom: Int, density: Float, tileSize: Int): Double {
        // 40075016.68557849 is the equatorial circumference in meters. At lat 0, zoom 0, 256-pixel
        // tiles and density 1, this gives about 156543.03 meters per pixel.
        return cos(lat * (Math.PI / 180)) * 40075016.68557849 / ((tileSize.toLong() shl zoom) * density)
    }

    override fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        val mx = 180
        val px = (mx + lon) / (mx * 2)
        // Counts tiles rather than pixels, so tileSize does not enter, and the fractional index is
        // truncated toward zero. At zoom 1, lon 90 gives 0.75 * 2 = 1.5 → 1, and lat 45 gives 2 -
        // 1.5 = 0.5 → 0.
        val numTiles = 1L shl zoom
        reuse.x = (px * numTiles).toLong()
        reuse.y = (numTiles - (lat + 90) / mx * numTiles).toLong()

        return reuse
    }

    override fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        reuse.x = lon
        reuse.y = lat
        return reuse
    }

    override fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        return lonLatToTileIndex(lon, lat, zoom, tileSize, reuse, clamp)
    }

    override fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        reuse.x = x
        reuse.y = y
        return reuse
    }

    override fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val scale = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = x * (360.0 / scale) - 180
        reuse.y = 90 - (y / scale) * 180

        return reuse
    }

    override fun tileCornerToProjected(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        return tileCornerToLonLat(tileX, tileY, zoom, tileSize, reuse)
    }

    override fun tileCornerToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // The lock keeps concurrent calls from overwriting each other's intermediate pixel corner.
        // At zoom 1 with 256-pixel tiles, tile (1, 0) becomes pixel (256, 0) and then lon 0, lat
        // 90.
        synchronized(this.scratchPoint) {
            scaleTile(tileX, tileY, tileSize, scratchPoint)
            pixelToLonLat(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
        }

        return reuse
    }

    override fun copy() = PlateCarreeProjection()
}
