package app.geo

/**
 * Base class for operations that compute points on a path.
 */
abstract class PathOperation() {

    /**
     * Returns the point on the path for [run], filling [reuse] if given.
     */
    abstract fun getPointOnPath(run: Any, reuse: MapViewState? = null): MapViewState

    /**
     * Marks the reused state as animating and stamps it with the given time.
     */
    protected fun advance(reuse: MapViewState, timeAdvance: Long) {
        reuse.lastUpdate = timeAdvance
        reuse.setAnimating(true)
    }

    /**
     * Plain public state; nothing in this class reads these flags.
     */
    var listener: ElevationTrackInterpolator.ElevationInterpolator? = null
    var paused: Boolean = false
    var active: Boolean = false

}
