/*
 * Serves tiles for an arbitrary EPSG code by laying a square pixel grid over a given projected
 * envelope. The grid is linked to lon/lat through two proj4j transforms built from the codes'
 * proj4 strings. The init block builds both transforms and derives the extent from the envelope.
 * If the envelope carries no lon/lat box, init also fills one in from its corners. Pixel and
 * projected coordinates convert linearly against minX and maxY, while lon/lat conversions go
 * through forwardTransform or the inherited inverseTransform using the shared inCoord and
 * outCoord.
 */
package projection

import com.miberen.mapapp.CrsSupport
import geo2.BoundingBox
import geo2.DoublePoint
import geo2.GeoEnvelope
import geo2.LongPoint
import kotlin.math.max
import kotlin.math.min
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateReferenceSystem
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory

class TargetProjProjection(override val srid: Int, private val targetBounds: GeoEnvelope) : Proj4Projection() {

    private val scratchPoint = DoublePoint()

    private val targetCrs: CoordinateReferenceSystem
    protected val forwardTransform: CoordinateTransform

    override val inverseTransform: CoordinateTransform

    override val bounds: GeoEnvelope
        get() = targetBounds

    override val minX: Double
    override val maxX: Double
    override val tileSpanX: Double

    override val minY: Double
    override val maxY: Double
    override val tileSpanY: Double

    private val centerX: Double
    private val centerY: Double

    init {
        val crsImpl = CrsSupport.getInstance()

        val crsFactory = CRSFactory()

        // The source CRS is always EPSG 4326, so forwardTransform takes lon/lat to the target and
        // inverseTransform does the reverse.
        val sourceCrs = crsFactory.createFromParameters("4326", crsImpl.getProj4String(4326))

        targetCrs = crsFactory.createFromParameters(crsImpl.epsgToString(srid), crsImpl.getProj4String(srid))

        val transFactory = CoordinateTransformFactory()

        forwardTransform = transFactory.createTransform(sourceCrs, targetCrs)
        inverseTransform = transFactory.createTransform(targetCrs, sourceCrs)

        minX = min(targetBounds.west, targetBounds.east)
        maxX = max(targetBounds.west, targetBounds.east)
        tileSpanX = targetBounds.getWidth()
        minY = min(targetBounds.north, targetBounds.south)
        maxY = max(targetBounds.north, targetBounds.south)
        tileSpanY = targetBounds.height

        centerX = minX + (tileSpanX / 2)
        centerY = minY + (tileSpanY / 2)

        // Derive the lon/lat bounds from the projected corners if none are set.
        if (targetBounds.bounds == null) {
            inCoord.x = targetBounds.west
            inCoord.y = targetBounds.north

            inverseTransform.transform(inCoord, outCoord)

            val west = outCoord.x
            val north = outCoord.y

            inCoord.x = targetBounds.east
            inCoord.y = targetBounds.south

            inverseTransform.transform(inCoord, outCoord)

            val east = outCoord.x
            val south = outCoord.y

            targetBounds.bounds = BoundingBox(north, east, south, west)
        }
    }

    /**
     * Tiles per axis at a zoom, e.g. 4 at zoom 2.
     */
    private fun zoomScale(zoom: Int): Long = 1L shl zoom

    fun projectedToPixel(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        // Both axes divide by the same pixel count, so a non-square envelope is stretched onto a
        // square grid. Take an envelope of 0..1000 on each axis, zoom 0 and 256-pixel tiles: x 500
        // maps to 128, and y 1000 (the top) maps to 0.
        val scale = zoomScale(zoom) * tileSize
        val tileScaleX = tileSpanX / scale
        val tileScaleY = tileSpanY / scale

        reuse.x = (x - minX) / tileScaleX
        reuse.y = -((y - maxY) / tileScaleY)

        return reuse
    }

    override fun pixelToProjected(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        val scale = (zoomScale(zoom) * tileSize).toDouble()
        reuse.x = x * (tileSpanX / scale) + minX
        reuse.y = maxY - y / scale * tileSpanY

        return reuse
    }

    override fun tileCornerToProjected(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        scaleTile(tileX, tileY, tileSize, scratchPoint)
        pixelToProjected(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)

        return reuse
    }

    override fun lonLatToPixel(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: DoublePoint, clamp: Boolean): DoublePoint {
        inCoord.x = lon
        inCoord.y = lat

        forwardTransform.transform(inCoord, outCoord)

        return projectedToPixel(outCoord.x, outCoord.y, zoom, tileSize, reuse, clamp)
    }

    override fun pixelToLonLat(x: Double, y: Double, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        // reuse first holds the projected point, which is then overwritten with the lon/lat
        // result.
        pixelToProjected(x, y, zoom, tileSize, reuse)

        inCoord.x = reuse.x
        inCoord.y = reuse.y

        inverseTransform.transform(inCoord, outCoord)

        reuse.x = outCoord.x
        reuse.y = outCoord.y

        return reuse
    }

    override fun tileCornerToLonLat(tileX: Long, tileY: Long, zoom: Int, tileSize: Int, reuse: DoublePoint): DoublePoint {
        scaleTile(tileX, tileY, tileSize, scratchPoint)
        pixelToLonLat(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse)

        return reuse
    }

    override fun lonLatToProjected(lon: Double, lat: Double, reuse: DoublePoint): DoublePoint {
        inCoord.x = lon
        inCoord.y = lat
        forwardTransform.transform(inCoord, outCoord)
        reuse.x = outCoord.x
        reuse.y = outCoord.y
        return reuse
    }

    override fun lonLatToTileIndex(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        // The pixel goes into the instance scratch point. projectedToTile then either floors
        // negatives by subtracting one or clamps to 0..2^zoom-1.
        lonLatToPixel(lon, lat, zoom, tileSize, scratchPoint)
        return projectedToTile(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, clamp)
    }

    override fun metersPerPixel(lon: Double, lat: Double, zoom: Int, density: Float, tileSize: Int): Double {
        // Uses only the vertical projected span, so the result is in the target CRS's units and is
        // the same for every lon/lat. For a 1,000,000-unit span, zoom 2, 256-pixel tiles and
        // density 1, it gives 1000000 / 1024 ≈ 976.56.
        return tileSpanY / ((tileSize.toLong() shl zoom) * density)
    }

    override fun lonLatToTile(lon: Double, lat: Double, zoom: Int, tileSize: Int, reuse: LongPoint, clamp: Boolean): LongPoint {
        // lon and lat go into projectedToPixel as they are, with no forward transform, so they are
        // read as projected coordinates.
        projectedToPixel(lon, lat, zoom, tileSize, scratchPoint, clamp)
        projectedToTile(scratchPoint.x, scratchPoint.y, zoom, tileSize, reuse, clamp)

        return reuse
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hashCode both depend only on srid and targetBounds, so equal instances hash
        // alike.
        return if (other is TargetProjProjection)
            (srid == other.srid && targetBounds == other.targetBounds)
        else false
    }

    override fun hashCode(): Int {
        return 31 * srid + targetBounds.hashCode()
    }

    override fun toString(): String {
        return "$srid"
    }

    override fun copy(): TargetProjProjection {
        // The copy shares the same envelope object but builds its own transforms and scratch
        // points.
        return TargetProjProjection(srid, targetBounds)
    }
}
