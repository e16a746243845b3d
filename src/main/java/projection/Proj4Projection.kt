/*
 * Adds to the tile projection base an inverse proj4j transform that turns projected coordinates
 * back into lon/lat, with subclasses supplying the transform and the projected extent. inCoord and
 * outCoord are scratch coordinates reused by every transform call on the instance, without any
 * lock.
 */
package projection

import geo2.DoublePoint
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.ProjCoordinate

abstract class Proj4Projection : AbstractTileProjection() {

    protected val inCoord = ProjCoordinate()
    protected val outCoord = ProjCoordinate()

    protected abstract val inverseTransform: CoordinateTransform

    abstract val minX: Double
    abstract val maxX: Double
    abstract val tileSpanX: Double

    abstract val minY: Double
    abstract val maxY: Double
    abstract val tileSpanY: Double

    override fun projectedToLonLat(x: Double, y: Double, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        var shiftX = 0
        var shiftY = 0

        var calcX = x
        var calcY = y

        // Coordinates outside the bounds are moved in by one span and shifted back by a full turn afterwards.
        if (!clamp) {
            when {
                calcX < minX -> {
                    calcX += tileSpanX
                    shiftX = -1
                }
                calcX > maxX -> {
                    calcX -= tileSpanX
                    shiftX = 1
                }
            }
            when {
                calcY < minY -> {
                    calcY += tileSpanY
                    shiftY = -1
                }
                calcY > maxY -> {
                    calcY -= tileSpanY
                    shiftY = 1
                }
            }
        }

        inCoord.x = calcX
        inCoord.y = calcY

        // The transform writes into outCoord, which is then copied into reuse. With clamp set, no
        // shifting happens and the coordinate reaches the transform as given.
        inverseTransform.transform(inCoord, outCoord)


        if (!clamp) {
            if (shiftX != 0) {
                // A point one span past maxX is first moved back by tileSpanX, and its longitude
                // then gets +360. Points more than one span outside are moved only once.
                outCoord.x += shiftX * 360
            }
            if (shiftY != 0) {
                outCoord.y += shiftY * 180
            }
        }

        reuse.x = outCoord.x
        reuse.y = outCoord.y

        return reuse
    }
}
