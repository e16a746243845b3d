package app.geo

import geo2.GeoEnvelope
import app.wmts.Capabilities.TileMatrix
import app.wmts.Capabilities.TileMatrixSet
import java.util.Collections
import java.util.regex.Pattern
import kotlin.math.log2
import kotlin.math.roundToInt

object TileMatrixHelper {

    /**
     * Extract the EPSG code from [ogcDefCrs] (something like "urn:ogc:def:crs:EPSG::3857").
     */
    fun parseEpsgCode(ogcDefCrs: String): Int {
        // The first run of four or more digits is taken as the code, so
        // "urn:ogc:def:crs:EPSG::3857" gives 3857. Any text without such a run gives -1.
        val p = Pattern.compile("([0-9]{4,})")
        val m = p.matcher(ogcDefCrs)
        return if (m.find()) {
            m.group(1)?.toInt() ?: -1
        } else -1
    }

    /**
     * Get the EPSG code of the given [TileMatrixSet] or -1 if this info is not available.
     */
    fun getEpsgCode(tileMatrixSet: TileMatrixSet): Int {
        // A set without a title gives -1, the same as a title with no digits.
        return tileMatrixSet.title?.let { parseEpsgCode(it) } ?: -1
    }

    /**
     * Compute the union bounds of all [TileMatrix] instances.
     * This does NOT consider tile cell edges.
     */
    fun unionBounds(tms: TileMatrixSet): GeoEnvelope {
        val bounds = GeoEnvelope()
        tms.tileMatrices.forEachIndexed { indxTM, tm ->
            val tmBounds = toBoundingBox(tm)
            // The first matrix replaces the envelope's initial state instead of being merged into
            // it. An empty set returns the envelope untouched.
            if (indxTM == 0) {
                bounds.copyFrom(tmBounds)
            } else {
                bounds.union(tmBounds)
            }
        }
        return bounds
    }

    /**
     * Return the coordinates of the bottom right corner of the given [TileMatrix].
     */
    fun getTileBottomRight(tm: TileMatrix): Pair<Double, Double> {
        // The standard rendering pixel size of 0.28 mm, in metres.
        val pixelSize = 0.00028
        val firstTopLeft = Pair(tm.topLeftCorner[0], tm.topLeftCorner[1])

        val lowerRightX =
            firstTopLeft.first + (tm.scaleDenominator * pixelSize * tm.tileHeight * tm.matrixWidth)
        val lowerRightY =
            firstTopLeft.second - (tm.scaleDenominator * pixelSize * tm.tileWidth * tm.matrixHeight)
        return Pair(lowerRightX, lowerRightY)
    }

    fun getZoomRange(tileMatrixSet: TileMatrixSet): IntArray {
        // An empty set returns [Int.MAX_VALUE, Int.MIN_VALUE], where the minimum is above the
        // maximum.
        val range = intArrayOf(Int.MAX_VALUE, Int.MIN_VALUE)
        tileMatrixSet.tileMatrices.forEach {
            range[0] = Math.min(range[0], it.zoomLevel)
            range[1] = Math.max(range[1], it.zoomLevel)
        }
        return range
    }

    /**
     * Create a bounding box - mostly for UI usage - of the given [TileMatrix].
     *
     * @return The bounding box.
     */
    fun toBoundingBox(tm: TileMatrix): GeoEnvelope {

        val bottomRight = getTileBottomRight(tm)
        return GeoEnvelope(
            tm.topLeftCorner[0],
            bottomRight.first,
            bottomRight.second,
            tm.topLeftCorner[1],
            -1
        )
    }

    /**
     * Filter [TileMatrix] instances by their scale denominator: starting with the largest one,
     * only matrices whose scale denominator is half of the previously accepted one are kept,
     * and their level of zoom is renumbered consecutively.
     * The tile matrices of the set are sorted in place by descending scale denominator.
     *
     * @return A list of filtered [TileMatrix] instances or the original list if the list size is < 2 (no filtering is done).
     */
    fun filterByScale(tms: TileMatrixSet): List<TileMatrix> {
        // With fewer than two matrices, the list is neither sorted nor renumbered.
        if (tms.tileMatrices.size < 2) return tms.tileMatrices

        val filteredTileMatrices = mutableListOf<TileMatrix>()
        val list = tms.tileMatrices
        // This sorts the set's own list in place, so callers see the new order too.
        Collections.sort(list, DescendingScaleComparator())
        var lastScaleDenominator: Double
        var lastZoomLevel: Int

        //The largest scale denominator is first
        list.first().let {
            filteredTileMatrices.add(it)
            lastScaleDenominator = it.scaleDenominator
            lastZoomLevel = it.zoomLevel
        }

        for (i in 1 until list.size) {
            val m = list[i]
            // The 0.1 tolerance absorbs rounding in published denominators. Matrices that are not
            // half of the last accepted one are dropped, so a gap ends the chain.
            if (Math.abs(lastScaleDenominator - 2.0 * m.scaleDenominator) < 0.1) {
                // Zoom levels continue from the first matrix's own zoom level, not from 0.
                lastZoomLevel++
                m.zoomLevel = lastZoomLevel
                filteredTileMatrices.add(m)
                lastScaleDenominator = m.scaleDenominator
            }
        }

        return filteredTileMatrices
    }

    /**
     * Get the zoom level based on scaleDenominator and tileSize.
     *
     * The pixel size is 'defined to be 0.28 mm' according to 'OGC Web Map Tile Service Implementation Standard'.
     * The metersPerUnit is for google mercator projection.
     *
     * @param scaleDenominator The scale denominator.
     * @param tileSize         The tile size. Default = 256 for google maps tile pyramid. Could be 512.
     *
     * @return The level of zoom.
     */
    fun getZoomLevel(scaleDenominator: Double, tileSize: Int = 256): Int {
        val metersPerUnit = 40075016.68557849 // Equator length for the google mercator projection.
        val pixelSize = 0.00028
        // With 559082264.03 and 256 the ratio is about 1, giving zoom 0. Each halving of the
        // denominator doubles the ratio and adds one level.
        val unroundedZoomlevel = metersPerUnit / (scaleDenominator * tileSize * pixelSize)
        return log2(unroundedZoomlevel).roundToInt()
    }

    /**
     * A [Comparator] to sort by descending scale denominator.
     */
    private class DescendingScaleComparator : Comparator<TileMatrix> {
        override fun compare(tm1: TileMatrix, tm2: TileMatrix): Int {
            // The arguments are swapped so that larger denominators sort first.
            return java.lang.Double.compare(tm2.scaleDenominator, tm1.scaleDenominator)
        }
    }
}
