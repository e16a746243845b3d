/*
 * Implements spherical Web Mercator over a square tile pyramid in two ways. Closed-form formulas
 * convert between lon/lat and pixels, and linear maps convert between pixels and projected meters
 * over the fixed ±20037508.34 world envelope. Lon/lat and projected meters convert through the
 * Mercator formulas, with metersPerDegree as the scale. Tile indices come from pixel positions
 * divided by tileSize, and tile corners go the other way through scaleTile. Methods that use the
 * per-instance scratch point lock on it.
 */
package projection

import geo2.BoundingBox
import geo2.DoublePoint
import geo2.GeoEnvelope
import geo2.LongPoint
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

/**
 * A projection utility to handle, transform, calculate coordinates etc. according to the
 * EPSG 3857 projection aka "Web Mercator".
 */
class WebMercatorProjection : AbstractTileProjection() {

    companion object WebMercatorCompanion {
        /**
         * Half the equator length in meters on each side, shared by every instance through the
         * companion. Its lon/lat box is cut to ±85 degrees latitude.
         */
        private val worldBounds =
            GeoEnvelope(-20037508.34, -20037508.34, 20037508.34, 20037508.34, 3857).apply {
                bounds = BoundingBox(85.0, 180.0, -85.0, -180.0)
            }
    }

    private val scratchPoint = DoublePoint()

    private val minX = worldBounds.west
    private val spanX = worldBounds.getWidth()

    private val maxY = worldBounds.north
    private val spanY = worldBounds.height

    private val originShift = 20037508.34

    /**
     * About 111319.49 meters per degree of longitude at the equator.
     */
    private val metersPerDegree = originShift / 180.0

    private val degToRad = Math.PI / 180
    private val halfDegToRad = Math.PI / 360


    override val srid: Int = 3857

    override val bounds = worldBounds

    override fun copy() = newInstance()

    fun newInstance(): WebMercatorProjection {
        return WebMercatorProjection()
    }

    fun lonToPixel(lon: Double, zoom: Int, tileSize: Int): Double {
        // At zoom 0 with 256-pixel tiles, lon -180 gives 0, lon 0 gives 128 and lon 180 gives 256.
        return (lon + 180) / 360 * (tileSize.toLong() shl zoom)
    }

    private fun pixelToLon(pixel: Double, zoom: Int, tileSize: Int): Double {
        return 360 * (pixel / (tileSize.toLong() shl zoom) - 0.5)
    }

    private fun pixelToLat(pixel: Double, zoom: Int, tileSize: Int): Double {
        // Inverse of latToPixel. At zoom 0 with 256-pixel tiles, pixel 128 gives exp(0) = 1, atan
        // 1 = π/4, and 90 - 90 = 0. Pixel 0 gives about 85.05.
        return 90 - 360 *
                atan(exp(-(0.5 - pixel / (tileSize.toLong() shl zoom)) * 2 * PI)) / PI
    }

    private fun latToPixel(lat: Double, zoom: Int, tileSize: Int): Double {
        // Lat 0 gives ln 1 = 0 and pixel 128 at zoom 0. Lat 90 divides by zero and gives negative
        // infinity, and lat -90 gives positive infinity.
        val sinLat = sin(lat * degToRad)
        return (0.5 - ln((1 + sinLat) / (1 - sinLat)) / (4 * PI)) * (tileSize.toLong() shl zoom)
    }

    private fun lonToTileX(pixel: Double, zoom: Int, tileSize: Int, clamp: Boolean): Long {
        // Without clamping, negatives are shifted by one before truncation toward zero, so -0.5
        // becomes -1 instead of 0. With clamping, the index stays within 0..2^zoom-1, e.g. 0..3 at
        // zoom 2.
        var calcX = pixel / tileSize

        if (clamp) {
            calcX = min(max(calcX, 0.0), 2.0.pow(zoom) - 1)
        } else {
            if (calcX < 0) calcX -= 1
        }

        return calcX.toLong()
    }

    private fun latToTileY(pixel: Double, zoom: Int, tileSize: Int, clamp: Boolean): Long {
        var calcY = pixel / tileSize

        if (clamp) {
            calcY = min(max(calcY, 0.0), 2.0.pow(zoom) - 1)
        } else {
            if (calcY < 0) calcY -= 1
        }

        return calcY.toLong()
    }

    override fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        reuse.x = lonToPixel(lon, zoom, tileSize)
        reuse.y = latToPixel(lat, zoom, tileSize)

        return reuse
    }

    override fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        reuse.x = pixelToLon(x, zoom, tileSize)
        reuse.y = pixelToLat(y, zoom, tileSize)

        return reuse
    }

    override fun toString(): String {
        return "3857"
    }

    override fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        val pixelX = lonToPixel(lon, zoom, tileSize)
        val pixelY = latToPixel(lat, zoom, tileSize)

        reuse.x = lonToTileX(pixelX, zoom, tileSize, clamp)
        reuse.y = latToTileY(pixelY, zoom, tileSize, clamp)
        return reuse
    }

    /**
     * @param lon The longitude.
     * @param lat The latitude.
     * @param zoom The zoom-level.
     * @param density The device's display density.
     * @param tileSize The tile-size in pixels.
     * @return The meters-per-pixel for the given coordinate, zoom-level and tile-size.
     */
    override fun metersPerPixel(lon: Double, lat: Double, zoom: Int, density: Float, tileSize: Int): Double {
        // At lat 0, zoom 0, 256-pixel tiles and density 1, this is about 156543.03. The cosine
        // shrinks it toward the poles, e.g. halving it at lat 60.
        return cos(lat * degToRad) * 40075016.68557849 / ((tileSize.toLong() shl zoom) * density)
    }

    override fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        synchronized(this.scratchPoint) {
            // lon and lat are passed to projectedToPixel as they are, so they are read as meters
            // within the projected envelope.
            projectedToPixel(lon, lat, zoom, tileSize, scratchPoint, clamp)
            projectedToTile(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, clamp)
        }

        return reuse
    }

    fun projectedToPixel(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        // At zoom 0 with 256-pixel tiles, one pixel covers 40075016.68 / 256 ≈ 156543.03 meters.
        // So x 0 maps to 20037508.34 / 156543.03 = 128, and y counts down from maxY.
        val scale = tileSize.toLong() shl zoom
        val tileScaleX = spanX / scale
        val tileScaleY = spanY / scale

        reuse.x = (x - minX) / tileScaleX
        reuse.y = -((y - maxY) / tileScaleY)

        return reuse
    }

    override fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val scale = (tileSize.toLong() shl zoom).toDouble()
        reuse.x = x * (spanX / scale) + minX
        reuse.y = maxY - y / scale * spanY

        return reuse
    }

    override fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        var calcX = x / metersPerDegree
        var calcY = y / metersPerDegree

        // Inverse Mercator: calcY in degrees becomes 2·atan(e^y) − 90°, written here with
        // halfDegToRad. For y 0 this gives atan 1 / (π/360) − 90 = 0.
        calcY = atan(E.pow(degToRad * calcY)) / halfDegToRad - 90

        if (clamp) {
            calcX = calcX.coerceIn(-180.0, 180.0)
            calcY = calcY.coerceIn(-90.0, 90.0)
        }
        reuse.x = calcX
        reuse.y = calcY

        return reuse
    }

    override fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        reuse.x = lon * metersPerDegree
        // Lat 0 gives tan(π/4) = 1 and ln 1 = 0, and lon 180 gives originShift.
        reuse.y = ln(tan((90 + lat) * halfDegToRad)) / degToRad * metersPerDegree

        return reuse
    }

    override fun tileCornerToProjected(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        synchronized(scratchPoint) {
            scaleTile(tileX, tileY, tileSize, scratchPoint)
            pixelToProjected(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
        }

        return reuse
    }

    /**
     * Note: Not using the given [reuse] point since the calculation of "pixelToLonLat" will use two of the given
     * point's coordinates as the start-coordinates.
     */
    override fun tileCornerToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // The pixel corner is held in the scratch point, and the lon/lat result is written into
        // reuse. At zoom 1 with 256-pixel tiles, tile (0, 0) becomes pixel (0, 0) and then about
        // lon -180, lat 85.05.
        synchronized(scratchPoint) {
            scaleTile(tileX, tileY, tileSize, scratchPoint)
            pixelToLonLat(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)
        }

        return reuse
    }
}
