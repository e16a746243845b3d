package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import com.miberen.mapapp.TiledMapView
import geo2.FloatPoint
import geo2.GeoPoint

/**
 * Map overlay to draw some information on the map.
 */
abstract class MapOverlay2 {

    enum class DrawTarget {
        MapView,
        Spot
    }

    enum class RenderState {
        Drawn,
        Rendered,
        RenderedAndDrawn
    }

    private var filter: ScreenUtils? = null

    private var state = RenderState.Drawn

    private var visible = true

    // to hold map matrix values
    private val tmpPoints = FloatArray(2)

    /**
     * Builds keys as "<bKey>_<vKey>", e.g. "map_loc", so overlays saved under different keys do
     * not overwrite each other's values in one Bundle.
     */
    protected fun keyFor(bKey: String, vKey: String) = "${bKey}_${vKey}"

    /**
     * @return the visibility key for this map overlay
     */
    private fun visibilityKey(key: String) = keyFor(key, "visible")

    fun draw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (!isVisible()) return
        // Checked after visibility; a filter can block drawing even on a visible overlay.
        if (this.filter != null && !this.filter!!.isVisibleAtZoom(mapView)) return

        onDraw(canvas, mapView, drawTarget, matrix)
    }

    /**
     * Called when the overlay is drawn to the map view.
     * @param canvas The canvas to draw on.
     * @param mapView The map view instance.
     * @param drawTarget The target of the draw method.
     * @param matrix A matrix for point transformations.
     */
    abstract fun onDraw(canvas: Canvas, mapView: TiledMapView, drawTarget: DrawTarget, matrix: Matrix?)

    open fun getDescription(ctx: Context): String? {
        return null
    }

    /**
     * @return The render state used by this overlay.
     */
    fun getRenderState(): RenderState {
        return state
    }

    /**
     * @return `true` if this overlay instance is currently visible.
     */
    open fun isVisible(): Boolean {
        return visible
    }

    /**
     * Asks the overlay instance to render its output into the given `canvas`.
     *
     * @param canvas The canvas to draw on.
     */
    open fun drawOnto(canvas: Canvas) {}

    protected fun projectPoint(mapView: TiledMapView, gp: GeoPoint, matrix: Matrix?, reuse: FloatPoint) {
        // The matrix is applied after projection, so points end up in the coordinates of the
        // target canvas.
        mapView.projectLatLon(gp.latitude, gp.longitude, reuse, false)
        transformPoint(reuse, matrix)
    }

    /**
     * Changes the given point in place and returns it; tmpPoints is shared, so calls must not run
     * in parallel.
     */
    private fun transformPoint(point: FloatPoint, matrix: Matrix?): FloatPoint {
        return if (null != matrix) {
            tmpPoints[0] = point.x
            tmpPoints[1] = point.y
            matrix.mapPoints(tmpPoints)
            point.x = tmpPoints[0]
            point.y = tmpPoints[1]
            point
        } else point
    }

    open fun onRelease() {}

    open fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        // A missing visibility key reads as false, so restoring from a Bundle that lacks it hides
        // the overlay.
        setVisible(savedInstanceState.getBoolean(visibilityKey(key)))
    }

    open fun saveState(outState: Bundle, key: String) {
        outState.putBoolean(visibilityKey(key), isVisible())
    }

    fun setFilter(f: ScreenUtils?) {
        filter = f
    }

    open fun setVisible(value: Boolean) {
        visible = value
    }
}
