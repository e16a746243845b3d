package app.mapcache.ui

import android.view.MotionEvent
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import projection.TileProjection

/**
 * Every map callback is a no-op here except redraw requests, so subclasses only override the
 * events they need.
 */
open class MapPreviewBaseFragment : BaseSettingsFragment(), TileMapViewCallback {

    protected lateinit var mapFrag: TileMapPreviewFragment

    /**
     * Called when the map's [TileProjection] has changed.
     *
     * @param newProjection The new map's projection.
     */
    override fun onProjectionChanged(newProjection: TileProjection) {
    }

    override fun onMapEvent(id: Int) {
    }

    override fun onMotionEvent(event: MotionEvent) {
    }

    /**
     * Returning false leaves the tap unconsumed, so the map's default handling still runs.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onDoubleTapped(e: MotionEvent): Boolean {
        return false
    }

    override fun onPointerDown(x: Float, y: Float): Boolean {
        return false
    }

    override fun onZoomChanged(value: Float) {
    }

    override fun onZoomGestureEnd(value: Float) {
    }

    override fun onRedrawRequested() {
        // mapFrag must be assigned before the map can request a redraw, otherwise this throws
        // because the property is lateinit.
        mapFrag.redrawMap()
    }
}
