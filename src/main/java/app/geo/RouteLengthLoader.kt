package app.geo

import android.content.Context
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import com.miberen.mapapp.StringRes
import common.CommonStringRes
import geo2.GeoPoint
import geo2.RouteInfo
import geo2.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper to simplify a track from the [TrackDatabase] and store it as a route.
 */
object RouteLengthLoader {

    /**
     * Loads the track with the given [id] from the [TrackDatabase], simplifies it, stores it as a route in the
     * [RouteDatabase] and passes the result of the insertion to [callback].
     */
    fun storeTrackAsRoute(ctx: Context, id: Long, reverseOrder: Boolean, callback: (result: Long) -> Unit) {
        // The database handle is taken here, on the calling thread, while all queries and the
        // insert run on the IO dispatcher below.
        val db = TrackDatabase.getInstance(ctx)
        CoroutineScope(Dispatchers.Main).launch {
            val dbRoutes = RouteDatabase.getInstance(ctx)
            val result = withContext(Dispatchers.IO) {
                val trackInfo = db.getTrackInfo(id)
                val trackPoints = db.queryPointsOfTrack(id)
                // Tolerance 25 is passed to the simplifier; reversing happens after
                // simplification, so the kept points are the same either way and only their order
                // flips.
                val simplifiedTrackPoints = PathSimplifier(PathSimplifier.PointOps.VectorPointOps(), TrackPoint(0.0, 0.0)).simplify(25f, trackPoints).run {
                    if(reverseOrder) reverse()
                    this
                }

                // The route name is the localized track route name, followed by the track label in
                // single quotes when the label is not blank, e.g. name 'Morning run'.
                val ri = StringBuilder(
                    ctx.getString(if (reverseOrder) StringRes.reversedTrackRouteName else CommonStringRes.trackRouteName)
                ).also {
                    trackInfo?.label?.let { label ->
                        if (!label.isBlank()) {
                            it.append(" '").append(label).append("'")
                        }
                    }
                }.toString().run {
                    RouteInfo(this)
                }
                val simplifiedGpxPoints = ArrayList<GeoPoint>().also {
                    simplifiedTrackPoints.forEach { tp -> it.add((tp as TrackPoint).toGeoPoint()) }
                }

                // The full unsimplified track points are passed alongside the simplified geo
                // points; the returned id is what reaches the callback.
                dbRoutes.insertRoute(ri, simplifiedGpxPoints, trackPoints)
            }
            // Runs on the main dispatcher, so the callback may touch UI.
            callback(result)
        }
    }
}
