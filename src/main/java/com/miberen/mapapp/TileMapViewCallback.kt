package com.miberen.mapapp

import android.view.MotionEvent
import projection.TileProjection

/**
 * Callbacks of the tile map view.
 */
interface TileMapViewCallback {

    /**
     * Called when the view is ready.
     */
    fun onViewReady()

    /**
     * Called when the zoom level has changed.
     *
     * @param newZoom New zoom level that was set.
     */
    fun onZoomChanged(newZoom: Int)

    /**
     * Called when the scale has changed.
     *
     * @param newScale New scale factor that was set.
     */
    fun onScale(newScale: Float)

    /**
     * Called on a rotate gesture.
     *
     * @param rotateBy The rotation angle.
     */
    fun onRotate(rotateBy: Float)

    /**
     * Called with a touch event.
     *
     * @param msEvent The event
     */
    fun onMapTouchEvent(msEvent: MotionEvent)

    /**
     * Called on a fling.
     *
     * @param e The event.
     */
    fun onFling(e: MotionEvent): Boolean

    /**
     * Called on a confirmed single tap.
     *
     * @param e The event.
     */
    fun onSingleTapConfirmed(e: MotionEvent): Boolean

    /**
     * Called on a touch at the given position.
     *
     * @param x x-Value
     * @param y y-Value
     */
    fun onTouchAt(x: Float, y: Float): Boolean

    /**
     * Called with the current projection of the tiled map view.
     *
     * @param proj The current projection/position of the tiled map view.
     */
    fun onTileUpdate(proj: TileProjection)
}
