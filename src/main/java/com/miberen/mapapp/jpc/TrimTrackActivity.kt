/*
 * Shows a full-screen tile map with a title line and a track slider laid over it, starting from
 * the layer, center and zoom saved in the default shared preferences. onCreate reads those values
 * once and hands them to the map view's init. The activity passes itself as the map's callback,
 * but every callback override is empty or returns false, so map events trigger no action here.
 */
package com.miberen.mapapp.jpc

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.activity.ComponentActivity
import androidx.preference.PreferenceManager
import app.stops.TrackSliderView
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapViewCallback
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.AppHelper
import geo2.GeoPoint
import app.bulkdownload.LayerDatabase
import theme.AppTheme
import projection.TileProjection

/**
 * Serves as its own TileMapViewCallback, so the map view reports its events straight to the
 * overrides at the end of this class.
 */
class TrimTrackActivity : ComponentActivity(), TileMapViewCallback {

    @Composable
    private fun ScreenTileMapViewComposable(layer: TiledMapLayer?, mapCallback: TileMapViewCallback, mapCenterLat: Double, mapCenterLon: Double, mapZoom: Int) {
        // The factory runs once per composition entry; recomposition does not call init
        // again, so later changes to layer or mapCallback do not reach the view.
        AndroidView(factory = { context ->
            val mapView = ScreenTileMapView2(context)
            mapView.init(context, AppHelper.getDataRootDir(context), layer, mapCallback, mapCenterLat, mapCenterLon, mapZoom)
            mapView
        }, modifier = Modifier.fillMaxSize())
    }

    /**
     * No modifier is passed, so the slider takes AndroidView's default sizing inside the column.
     */
    @Composable
    private fun TrimSliderComposable() {
        AndroidView(factory = { context ->
            TrackSliderView(context)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val layerDb = LayerDatabase.getInstance(this)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // If no layer id was saved, -1 goes to loadLayerWithFallback, which picks the layer. The
        // result may be null, and the title lookup below handles that.
        val mapLayer = layerDb.loadLayerWithFallback(this, prefs.getLong("map.layer.id", -1), true)
        // Latitude and longitude are stored as integers and converted here; missing keys give 0
        // for both.
        val mapCenterLat = GeoPoint.fromMicroDegrees(prefs.getInt("map.lat", 0))
        val mapCenterLon = GeoPoint.fromMicroDegrees(prefs.getInt("map.lon", 0))
        // Falls back to zoom 12 when none has been saved.
        val zoom = prefs.getInt("map.zoom", 12)

        setContent {
            AppTheme {
                // Passing this as the callback routes map events to the overrides below.
                ScreenTileMapViewComposable(layer = mapLayer, mapCallback = this, mapCenterLat = mapCenterLat, mapCenterLon = mapCenterLon, mapZoom = zoom)

                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // Uses the loaded layer's localized label, or "Trim Track" when no layer was
                    // loaded.
                    val t = mapLayer?.getLocalizedLabel(this@TrimTrackActivity) ?: "Trim Track"
                    Text(t)
                    // The weighted spacer takes all leftover height, which pushes the slider to
                    // the bottom of the padded column.
                    Spacer(modifier = Modifier.weight(1f))
                    TrimSliderComposable()
                }
            }
        }
    }

    override fun onViewReady() {}
    override fun onZoomChanged(newZoom: Int) {}
    override fun onScale(newScale: Float) {}
    override fun onRotate(rotateBy: Float) {}
    /**
     * Each of the Boolean callbacks returns false here.
     */
    override fun onTouchAt(x: Float, y: Float): Boolean = false
    override fun onMapTouchEvent(msEvent: MotionEvent) {}
    override fun onFling(e: MotionEvent): Boolean = false
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = false
    override fun onTileUpdate(proj: TileProjection) {}
}
