/*
 * Precomputes reduced copies of a route so that drawing cost fits the zoom. loadRoute copies the
 * points on a background coroutine, numbers them with route indices and builds four levels, each
 * simplified from the previous one with tolerances 10, 100, 1000 and 10000. pointsForZoom picks a
 * level and returns a copy. Both steps hold the instance lock, so a reader never sees a half-built
 * level.
 */
package app.route

import app.geo.PathSimplifier
import app.navigation.PointOperations
import app.navigation.RoutePoint
import geo2.BoundingBox
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RouteSimplifier(private val hiResAllowed: Boolean = false) {
    private var busy = false
    private var ready = false

    private val fullResPoints = ArrayList<RoutePoint>()

    private val pts10 = ArrayList<RoutePoint>()
    private val pts100 = ArrayList<RoutePoint>()
    private val pts1000 = ArrayList<RoutePoint>()
    private val pts10000 = ArrayList<RoutePoint>()

    private var startPoint: RoutePoint? = null
    private var endPoint: RoutePoint? = null

    private var routeBounds: BoundingBox? = null

    private fun buildLevels(full: ArrayList<RoutePoint>) {
        routeBounds = BoundingBox.fromPointList(full)
        // Each level is simplified from the one before it, so every pass works on a shorter list.
        val simplifier = PathSimplifier(PointOperations(), RoutePoint(0.0, 0.0, 0f))

        pts10.clear()
        pts10.addAll(simplifier.simplify(10f, full) as List<RoutePoint>)

        pts100.clear()
        pts100.addAll(simplifier.simplify(100f, pts10) as List<RoutePoint>)

        pts1000.clear()
        pts1000.addAll(simplifier.simplify(1000f, pts100) as List<RoutePoint>)

        pts10000.clear()
        pts10000.addAll(simplifier.simplify(10000f, pts1000) as List<RoutePoint>)

        if (full.size > 0) {
            startPoint = full.first()
            endPoint = full.last()
        }
    }

    fun pointsForZoom(zl: Int, tileScale: Float): List<RoutePoint> {
        // For example, zl 10 with tileScale 1.5 gives 10 + ceil(1.5) = 12, which is not below 12
        // and selects pts10 when below 17.
        val effectiveZoom = zl + ceil(tileScale.toDouble()).toInt()
        // Returns a copy made under the lock, so callers can iterate it while loadRoute rebuilds
        // the levels.
        return synchronized(this) { ArrayList(when {
            effectiveZoom < 6 -> pts10000
            effectiveZoom < 9 -> pts1000
            effectiveZoom < 12 -> pts100
            hiResAllowed || effectiveZoom < 17 -> pts10
            else -> fullResPoints
        }) }
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun loadRoute(routePoints: List<RoutePoint>, callback: (success: Boolean) -> Unit) {
        // A call made while a load is running returns without invoking its callback.
        if (busy) return

        busy = true

        CoroutineScope(Dispatchers.Default).launch {
            synchronized(this@RouteSimplifier) {
                fullResPoints.clear()
                fullResPoints.addAll(routePoints)
                var ri = 0
                for (rp in fullResPoints) {
                    // Numbers the points 0 to n-1 in route order before the levels are built from
                    // them.
                    rp.setRouteIndex(ri++)
                }
                buildLevels(fullResPoints)
            }
            busy = false
            setReady(true)
            callback(true)
        }
    }
}
