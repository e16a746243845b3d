package app.geo

import geo2.BoundingBox
import geo2.GeoPoint
import geo2.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.ceil

/**
 * Zoom Track Cache
 *
 * Caches the track's geo points for different levels of zoom to efficiently and quickly display
 * tracks with many points on a map.
 */
class ZoomTrackCache(
    private val parent: ZoomTrackCache? = null,
    private val lowDetail: Boolean = false
) {
    /**
     * Callback to be notified once the cache has been filled.
     */
    interface Callback {
        /**
         * Callback to signal that the data cache has been fully loaded.
         */
        fun onReady(cache: ZoomTrackCache)
    }

    // these are filled with track or gps points
    // and then further processed to ensure
    // fast response on display of the track's parts
    private val finestLevel = ArrayList<GeoPoint>()
    private val fineLevel = ArrayList<GeoPoint>()
    private val mediumLevel = ArrayList<GeoPoint>()
    private val coarseLevel = ArrayList<GeoPoint>()
    private val coarsestLevel = ArrayList<GeoPoint>()


    var boundingBox: BoundingBox? = null
        private set

    private var busy = false
    var finished = false


    /**
     * Process the given points and cache various levels of details for optimized display.
     * This includes filling the internal vectors, prepending the parent's levels and
     * remembering the first and last point.
     */
    private fun buildLevels(list: ArrayList<GeoPoint>) {

        // The bounding box covers only this cache's own points before the parent's box is merged
        // in below.
        boundingBox = BoundingBox.fromPointList(list)

        // Each level is simplified from the previous one with a tenfold tolerance, 10, 100, 1000
        // and 10000, so coarser levels build on already reduced lists.
        PathSimplifier(PathSimplifier.PointOps.LatLngPointOps(), GeoPoint(0.0, 0.0)).apply {
            fineLevel.clear()
            fineLevel.addAll(simplify(10f, list) as List<GeoPoint>)

            mediumLevel.clear()
            mediumLevel.addAll(simplify(100f, fineLevel) as List<GeoPoint>)

            coarseLevel.clear()
            coarseLevel.addAll(simplify(1000f, mediumLevel) as List<GeoPoint>)

            coarsestLevel.clear()
            coarsestLevel.addAll(simplify(10000f, coarseLevel) as List<GeoPoint>)

            // Parent points are inserted at index 0, so this cache's points follow the parent's in
            // every level; finestLevel gets them after simplification, so they never enter the
            // simplified levels twice.
            parent?.let { d ->
                finestLevel.addAll(0, d.finestLevel)
                fineLevel.addAll(0, d.fineLevel)
                mediumLevel.addAll(0, d.mediumLevel)
                coarseLevel.addAll(0, d.coarseLevel)
                coarsestLevel.addAll(0, d.coarsestLevel)

                // union's result is not assigned, so the merge relies on union changing the box in
                // place.
                boundingBox?.union(d.boundingBox)
            }
        }

        // On an empty list the first and last points keep their earlier values.
        if (list.size > 0) {
            firstPoint = list.first()
            lastPoint = list.last()
        }
    }


    /**
     * Get the data level by giving the current map zoom level.
     * Adding up the given zoom value and the base zoom value (integer up).
     *
     * @param zoom The map's zoom level
     * @param baseZoom the delta addend (base zoom level by the layer)
     */
    fun getLevelForZoom(zoom: Int, baseZoom: Float): ArrayList<GeoPoint> {
        // The base zoom is rounded up, e.g. zoom 10 with base 1.2 gives 12, which selects
        // fineLevel.
        val z = zoom + ceil(baseZoom).toInt()
        return when {
            z < 6 -> coarsestLevel
            z < 9 -> coarseLevel
            z < 12 -> mediumLevel
            // With lowDetail set, zoom 17 and above still uses fineLevel instead of the full point
            // list.
            !lowDetail && z >= 17 -> finestLevel
            else -> fineLevel
        }
    }

    /**
     * Process the given GPS points to fill the internal cache.
     * The data gets wrapped into a coroutine and launched on a CoroutineScope.Dispatchers.Default.
     *
     * @param gPoints The points to cache
     */
    fun loadGpsPoints(gPoints: List<GeoPoint>, callback: Callback) {
        // A load requested while another runs is dropped without calling its callback.
        if (!busy) {
            busy = true
            CoroutineScope(Dispatchers.Default).launch {
                finestLevel.clear()
                finestLevel.addAll(gPoints)

                buildLevels(finestLevel)

                busy = false
                finished = true
                // The callback is invoked on a Default dispatcher thread, not the main thread.
                callback.onReady(this@ZoomTrackCache)
            }
        }
    }

    /**
     * Process the given track points to fill the internal cache.
     * The data gets wrapped into a coroutine and launched on a CoroutineScope.Dispatchers.Default.
     *
     * @param trackPoints The points to cache
     * @param callback The callback to report results
     */
    fun loadTrackPoints(trackPoints: ArrayList<TrackPoint>, callback: Callback) {
        if (!busy) {
            busy = true
            CoroutineScope(Dispatchers.Default).launch {
                finestLevel.clear()
                trackPoints.forEach {
                    finestLevel.add(it.toGeoPoint())
                }

                buildLevels(finestLevel)

                busy = false
                finished = true
                callback.onReady(this@ZoomTrackCache)
            }
        }
    }

    /**
     * The first of the 100% pathway.
     */
    var firstPoint: GeoPoint? = null
        private set

    /**
     * The last of the 100% pathway.
     */
    var lastPoint: GeoPoint? = null
        private set
}
