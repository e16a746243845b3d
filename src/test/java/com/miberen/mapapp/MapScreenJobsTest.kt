package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.preference.PreferenceManager
import app.overlay.CrosshairOverlay
import app.overlay.ScaleBarOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The map screen's jobs (issue 4, jobs 1-3): the map of the layer last chosen, its online tiles, the overlays. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun tileServer() {
        // the built-in OpenStreetMap layer fetches its tiles from the stand-in tile server
        System.setProperty("mapapp.osm.url", TileServerStub.start())
        TileServerStub.requests.clear()
    }

    /** Draws the map until the tile threads have delivered what it asked for; returns the picture. */
    private fun draw(map: ScreenTileMapView2): Bitmap {
        val bmp = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        repeat(30) {
            map.draw(Canvas(bmp))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        map.draw(Canvas(bmp))
        return bmp
    }

    private fun countPixels(bmp: Bitmap, rgb: Int): Int {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return px.count { it and 0xffffff == rgb }
    }

    /** The tile file of the built-in layer under the cache root. */
    private fun cachedTile(z: Int, x: Int, y: Int) = File(AppHelper.getDataRootDir(app), "tilecache/OsmMapnik/$z/$x/$y.png")

    @Test
    fun theMapShowsTheLayerLastChosenWithTilesFromTheTileServer() {
        val map = MainMap.open().mapView
        val layer = map.tiledMapLayer!!
        assertEquals(layer.layerId, prefs.getLong("map.layer.id", -1))
        val bmp = draw(map)
        // at zoom 3 around 0°/0° tile 3/4/4 lies right below and right of the centre
        assertEquals(3, map.zoomLevel)
        assertTrue(TileServerStub.requests.toString(), TileServerStub.requests.contains("/tiles/3/4/4.png"))
        assertTrue(cachedTile(3, 4, 4).length() > 0)
        assertTrue(countPixels(bmp, TileServerStub.colorOf(3, 4, 4)) > 10_000)
    }

    @Test
    fun withTheTilesInTheDiskCacheTheMapDrawsThemAndFetchesNothing() {
        // an earlier session left all 64 tiles of zoom 3 in the cache (each drawn like tile 9/9/9)
        for (x in 0 until 8) for (y in 0 until 8) {
            cachedTile(3, x, y).apply { parentFile!!.mkdirs() }.writeBytes(TileServerStub.tilePng(9, 9, 9))
        }
        val bmp = draw(MainMap.open().mapView)
        assertTrue(countPixels(bmp, TileServerStub.colorOf(9, 9, 9)) > 40_000)
        assertEquals(emptyList<String>(), TileServerStub.requests.toList())
    }

    @Test
    fun theCrosshairAndTheScaleBarAreOnTheMapAndTheGridFollowsItsPreference() {
        val act = MainMap.open()
        val map = act.mapView
        assertTrue(map.viewOverlays.any { it is CrosshairOverlay } && map.viewOverlays.any { it is ScaleBarOverlay })
        assertFalse(map.mapOverlays.any { it is GridOverlay })
        prefs.edit().putBoolean("cb_gridoverlay_enabled", true).commit()
        assertTrue(map.mapOverlays.any { it is GridOverlay })
        prefs.edit().putBoolean("cb_gridoverlay_enabled", false).commit()
        assertFalse(map.mapOverlays.any { it is GridOverlay })
        assertFalse(act.overlayManager.isOverlayActive(12))
    }

    @Test
    fun tilesWrapAroundTheWorldAndAreCachedAtLayerZoomXY() {
        val layer = MainMap.open().mapView.tiledMapLayer!!
        val tile = TileCacheEntry(layer, -1, 9, 3)
        assertEquals("tilecache/OsmMapnik/3/7/1.png", tile.relativePath)
        assertEquals(TileServerStub.tileBaseUrl + "3/7/1.png", tile.cacheKey)
    }

    @Test
    fun atTheLayersHighestZoomZoomingInScalesTheTilesUpToThreeSteps() {
        val map = MainMap.open().mapView
        assertTrue(map.isTileZoomSupported(18)) // jumps to zoom 18
        repeat(3) { assertTrue(map.zoomIn(null)) }
        assertEquals(18, map.zoomLevel)
        assertEquals(1.71f * 1.71f * 1.71f, map.overZoomFactor, 0.01f)
        assertFalse(map.canZoomIn())
        assertTrue(map.zoomOut(null))
        assertEquals(18, map.zoomLevel)
        assertEquals(1.71f * 1.71f, map.overZoomFactor, 0.01f)
    }
}
