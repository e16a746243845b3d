package com.miberen.mapapp.prefs

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.ViewIds
import geo2.GeoPoint
import projection.TileProjection

/**
 * Base for preference screens that show a map preview; subclasses supply the layout, which must
 * contain the fragment_map_preview_pref fragment.
 */
abstract class BaseMapPreferenceActivity(private val layoutRes: Int) : BaseMapActivity(),
    TileMapViewCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    protected lateinit var prefs: SharedPreferences
    protected lateinit var mapPreviewFragment: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this)
        this.mapPreviewFragment =
            supportFragmentManager.findFragmentById(ViewIds.fragment_map_preview_pref) as TileMapPreviewFragment

        // A null init config leaves the preview with its own defaults; both blocks below are then
        // skipped.
        val initConfig = mapPreviewFragment.createInitConfig(this)
        initConfig?.let { config ->
            mapPreviewFragment.centerCoordsEnabled = false
            config.zoomControlsVisible = true
            config.manageButtonVisible = true
            config.doDraw = true
            // the preview shows no mask overlay unless one is asked for (TileMapPreviewFragment.showMaskBbox)
            // Stored position is read back as int microdegrees, with zoom 3 at lat/lon 0 when
            // nothing has been saved yet.
            config.zoom = prefs.getInt("map.zoom", 3)
            config.lat = GeoPoint.fromMicroDegrees(prefs.getInt("map.lat", 0))
            config.lon = GeoPoint.fromMicroDegrees(prefs.getInt("map.lon", 0))
        }
        initConfig?.let {
            mapPreviewFragment.applyInitConfig(this, it)
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so preference change callbacks
     * only arrive while the screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Lets subclasses repaint the preview after a preference that affects drawing changes.
     */
    fun refreshMap() {
        mapPreviewFragment.redrawMap()
    }

    /**
     * The preview is display-only here, so map callbacks do nothing and touch handlers return
     * false to leave events unconsumed.
     */
    override fun onTileUpdate(newProjection: TileProjection) {}

    override fun onZoomChanged(zoom: Int) {}

    override fun onTouchAt(dx: Float, dy: Float): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onRotate(angle: Float) {}
    override fun onMapTouchEvent(event: MotionEvent) {}

    override fun onFling(e: MotionEvent): Boolean {
        return false
    }

    fun onMapStateChanged(newState: Int) {}

    override fun onScale(newScale: Float) {}

    /** The preview's map is ready (the fragment tells its activity): the screen shows its sample. */
    override fun onViewReady() {
        applyOverlayStyle()
        onMapReady()
    }

    /** Puts the sample of the style (a waypoint, the grid, the location marker) on the preview. */
    open fun applyOverlayStyle() {}

    /** Called once the preview's map is ready, after [applyOverlayStyle]. */
    open fun onMapReady() {}
}
