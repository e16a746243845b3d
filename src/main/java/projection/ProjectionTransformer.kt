/*
 * Computes tile bounds by asking a projection for two opposite tile corners and sorting them into
 * an envelope. Both methods write into one shared corner point and lock on it, so one transformer
 * can serve several threads. The envelope passed in is filled and returned.
 */
package projection

import geo2.DoublePoint
import geo2.GeoEnvelope
import kotlin.math.max
import kotlin.math.min

/** Fills envelopes with the bounds of a map tile, in the coordinates of a [TileProjection]. */
class ProjectionTransformer {

    private val corner = DoublePoint()

    /**
     * The bounds of tile ([col], [row]) at [zoom] in the projection's own (projected) coordinates.
     */
    fun fillTileBounds(col: Long, row: Long, zoom: Int, proj: TileProjection, env: GeoEnvelope, tileSize: Int): GeoEnvelope {
        synchronized(corner) {
            proj.tileCornerToProjected(col, row, zoom, tileSize, corner)
            // x0 and y0 must be copied out before the next call overwrites corner.
            val x0 = corner.x
            val y0 = corner.y
            proj.tileCornerToProjected(col + 1, row + 1, zoom, tileSize, corner)
            // min and max keep the result correct whichever way the projection's y grows: corners
            // with y 100 then 50 give south 50 and north 100.
            fill(env, x0, y0, corner.x, corner.y, proj.srid)
        }
        return env
    }

    /**
     * The bounds of tile ([col], [row]) at [zoom] in longitude/latitude: the projection's tile grid
     * requested with geographic coordinates.
     */
    fun fillTileBoundsAlt(col: Long, row: Long, zoom: Int, proj: TileProjection, env: GeoEnvelope, tileSize: Int): GeoEnvelope {
        synchronized(corner) {
            proj.tileCornerToLonLat(col, row, zoom, tileSize, corner)
            val x0 = corner.x
            val y0 = corner.y
            proj.tileCornerToLonLat(col + 1, row + 1, zoom, tileSize, corner)
            fill(env, x0, y0, corner.x, corner.y, 4326)
        }
        return env
    }

    private fun fill(env: GeoEnvelope, x0: Double, y0: Double, x1: Double, y1: Double, srid: Int) {
        env.west = min(x0, x1)
        env.east = max(x0, x1)
        env.south = min(y0, y1)
        env.north = max(y0, y1)
        env.srid = srid
    }
}
