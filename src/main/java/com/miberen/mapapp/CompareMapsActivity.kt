/*
 * Shows one map view built in code beside two layer list fragments. Their picks come back through
 * applyBaseLayer and applyCompareLayer, which set the map's base layer or the overlay drawn on it.
 * The map is created in onCreate from the stored layer id and position, and its resume, pause and
 * dispose follow the activity's own life cycle. All map callbacks do nothing, so taps, zooms and
 * tile updates change nothing on this screen.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import geo2.GeoPoint
import projection.TileProjection

/**
 * Compares two layers on one map: the base layer and, drawn over it, a compare layer of the same projection, each
 * picked from a [LayerListFragment] list beside the map.
 */
class CompareMapsActivity : BaseActivity3(), TileMapViewCallback {

    /**
     * Set in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var mapView: ScreenTileMapView2

    fun getMapView(): MapView = mapView

    /** Makes the layer [li] the map's base layer. */
    fun applyBaseLayer(li: LayerDatabase.LayerInfo) {
        // A layer that loadLayer gives back as null leaves the current base layer in place.
        LayerDatabase.getInstance(this).loadLayer(this, li.id)?.let { mapView.setTiledMapLayer(it) }
    }

    /** Draws the layer [li] over the base layer. */
    fun applyCompareLayer(li: LayerDatabase.LayerInfo) {
        // A null from loadLayer leaves the current overlay in place.
        LayerDatabase.getInstance(this).loadLayer(this, li.id)?.let { mapView.setTiledOverlay(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compare_maps)

        // The map starts with the main map's layer and position.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The id defaults to -1 when none is stored; whatever loadLayer returns, null included,
        // goes to init unchanged.
        val layer = LayerDatabase.getInstance(this).loadLayer(this, prefs.getLong("map.layer.id", -1))
        mapView = ScreenTileMapView2(this, null)
        // map.lat and map.lon are read as ints and default to 0, and map.zoom defaults to 12.
        mapView.init(
            this, AppHelper.getDataRootDir(this), layer, this,
            GeoPoint.fromMicroDegrees(prefs.getInt("map.lat", 0)),
            GeoPoint.fromMicroDegrees(prefs.getInt("map.lon", 0)),
            prefs.getInt("map.zoom", 12)
        )
        // The view fills the layout's container, which holds only the map.
        findViewById<FrameLayout>(R.id.mapContainer).addView(
            mapView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        // After recreation the fragment manager restores the lists.
        if (savedInstanceState == null) {
            val layersContainer = findViewById<FrameLayout>(R.id.fl_layers)
            val compareContainer = findViewById<FrameLayout>(R.id.fl_compare_layers)
            supportFragmentManager.beginTransaction()
                .replace(layersContainer.id, createList(MODE_SHOW_LAYERS))
                .replace(compareContainer.id, createList(MODE_SHOW_COMPARE_LAYERS))
                .commit()
        }
    }

    /**
     * The mode travels in the arguments, so each restored fragment keeps its mode after
     * recreation.
     */
    private fun createList(mode: Int) = LayerListFragment().apply {
        arguments = Bundle().apply { putInt("mode", mode) }
    }

    override fun onResume() {
        super.onResume()
        mapView.resume()
    }

    /**
     * The map pauses before the activity's own pause steps, the reverse of the order in onResume.
     */
    override fun onPause() {
        mapView.pause()
        super.onPause()
    }

    /**
     * The map view is released here and is not used again.
     */
    override fun onDestroy() {
        mapView.dispose()
        super.onDestroy()
    }

    /**
     * The screen uses none of the map callbacks: the Unit ones are empty and the Boolean ones
     * return false.
     */
    override fun onViewReady() {}

    override fun onZoomChanged(newZoom: Int) {}

    override fun onScale(newScale: Float) {}

    override fun onRotate(rotateBy: Float) {}

    override fun onMapTouchEvent(msEvent: MotionEvent) {}

    override fun onFling(e: MotionEvent): Boolean = false

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    override fun onTouchAt(x: Float, y: Float): Boolean = false

    override fun onTileUpdate(proj: TileProjection) {}

    companion object {
        /** The modes of [LayerListFragment]: base layers, compare layers. */
        private const val MODE_SHOW_LAYERS = 0
        private const val MODE_SHOW_COMPARE_LAYERS = 1
    }
}
