package projection

import geo2.DoublePoint
import geo2.LongPoint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Base implementation of [TileProjection] with some common methods.
 */
abstract class AbstractTileProjection : TileProjection {

    /**
     * Calculates the tile index for pixel coordinates based on the tile-size.
     *
     * @param x The pixel-value on the x-axis.
     * @param y The pixel-value on the y-axis.
     * @param zoom The zoom-level.
     * @param tileSize The tile size in pixels. It's assumed to be a square.
     * @param reuse Pre-allocated [LongPoint] to prevent allocations.
     * @param clamp `true` if the tile indices should be clamped if they'd exceed their
     * limits.
     * @return the given [reuse] for conveniance.
     */
    override fun projectedToTile(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        // Pixel to tile index: x=600 with tileSize=256 gives 2.34, which truncates to tile 2.
        var calcX = x / tileSize

        if (clamp) {
            // Clamping keeps the index within 0..2^zoom-1. At zoom 3 that range is 0..7.
            calcX = min(max(calcX, 0.0), 2.0.pow(zoom) - 1)
        } else {
            // toLong truncates toward zero, so -0.5 alone would land on tile 0. Subtracting one
            // first gives -1.5, which truncates to tile -1.
            if (calcX < 0) calcX -= 1
        }
        reuse.x = calcX.toLong()

        var calcY = y / tileSize
        if (clamp) {
            calcY = min(max(calcY, 0.0), 2.0.pow(zoom) - 1)
        } else {
            if (calcY < 0) calcY -= 1
        }
        reuse.y = calcY.toLong()

        return reuse
    }

    /**
     * @param tileX The horizontal tile-index. East is higher-index.
     * @param tileY The vertical tile-index. North is lower-index.
     * @param tileSize The (square) tile size in pixels.
     * @param reuse Pre-allocated [DoublePoint] to prevent allocations.
     * @return the given [reuse] for conveniance.
     */
    fun scaleTile(tileX: Long, tileY: Long, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // The product is computed in Long before the conversion, so large indices are not cut to
        // Int.
        reuse.x = (tileX * tileSize).toDouble()
        reuse.y = (tileY * tileSize).toDouble()
        return reuse
    }
}
