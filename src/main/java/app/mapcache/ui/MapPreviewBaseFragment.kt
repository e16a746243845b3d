/*
 * Supplies a base settings page that hosts a map preview and implements TileMapViewCallback with
 * empty handlers, so subclasses override only the events they need. Its gesture handlers all
 * return false.
 */
package app.mapcache.ui

import android.view.MotionEvent
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import projection.TileProjection

open class MapPreviewBaseFragment : BaseSettingsFragment(), TileMapViewCallback {

    protected lateinit var mapFrag: TileMapPreviewFragment

    /**
     * Called when the map's [TileProjection] has changed.
     *
     * @param newProjection The new map's projection.
     */
    override fun onTileUpdate(newProjection: TileProjection) {
    }

    override fun onZoomChanged(id: Int) {
    }

    override fun onMapTouchEvent(event: MotionEvent) {
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onFling(e: MotionEvent): Boolean {
        return false
    }

    override fun onTouchAt(x: Float, y: Float): Boolean {
        return false
    }

    override fun onScale(value: Float) {
    }

    override fun onRotate(value: Float) {
    }

    /**
     * mapFrag is lateinit, so a subclass must assign it before the view reports ready, or this
     * access throws.
     */
    override fun onViewReady() {
        mapFrag.redrawMap()
    }
}
