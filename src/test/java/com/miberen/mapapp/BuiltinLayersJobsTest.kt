/*
 * Robolectric tests that open the main map against local stub servers for the web API, the tile
 * server and a WMTS service, draw it into a bitmap until tiles arrive, and then check the requests
 * each stub recorded and the files in the tile cache. The setup resets the layer database and
 * every stub and points the app at the stub web API. The stub's default answer names the stub tile
 * server with a key suffix, and the teardown clears both URL properties. The last two tests check
 * the rules underneath: zoom levels from WMTS scale values, tile URL building, and the Danish
 * layer's bounds.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.bulkdownload.LayerDatabase
import org.junit.After
import android.widget.ExpandableListView
import app.geo.TileMatrixHelper
import app.wmts.Capabilities
import app.wmts.WmtsCapabilitiesReader
import app.wmts.WmtsTileConfig
import app.wmts.WmtsTileSource
import com.miberen.mapapp.layers.DKOrthoImgMapLayer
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

/** The built-in layers: their tile servers come from the app's web API. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuiltinLayersJobsTest {

    /**
     * A getter, so the application is fetched on each access rather than once when the test object
     * is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun webApi() {
        // A fresh database keeps rows from earlier tests out, so lookups such as the orthophoto
        // layer's single() find exactly one row.
        MainMap.freshLayerDatabase()
        // Set before any test opens the map, so the app's layer lookups go to the stub.
        System.setProperty("mapapp.webapi.url", WebApiStub.start())
        // The stubs keep their request lists across tests; clearing them means each assertion sees
        // only this test's traffic.
        WebApiStub.requests.clear()
        WmtsServerStub.requests.clear()
        TileServerStub.requests.clear()
        WebApiStub.layers.clear()
        // the web API names the stand-in tile server, with a key in the suffix as for the real servers
        WebApiStub.defaultLayer = WebApiStub.tileServer(TileServerStub.start(), ".png?key=api")
    }

    @After
    fun noWebApi() {
        // Cleared so neither URL outlives the test that set it.
        System.clearProperty("mapapp.webapi.url")
        System.clearProperty("mapapp.datafordeler.url")
    }

    @Test
    fun theBuiltInOpenStreetMapLayerAsksTheWebApiForItsTileServerAndDrawsItsTiles() {
        val map = MainMap.open().mapView
        assertTrue(map.tiledMapLayer is AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo)
        // The cache path is zoom/column/row: zoom 3, column 4, row 4.
        val tile = File(AppHelper.getDataRootDir(app), "tilecache/OsmMapnik/3/4/4.png")
        draw(map) { tile.length() > 0 }
        // The request list is the failure message, so a miss shows what was asked instead.
        assertTrue(WebApiStub.requests.toString(), WebApiStub.requests.any { it.endsWith("json/gts?ld=osm") })
        // The tile path joins zoom/column/row with the suffix the web API handed out.
        assertTrue(TileServerStub.requests.contains("/tiles/3/4/4.png?key=api"))
    }

    @Test
    fun aBuiltInOverlayChosenInTheLayerDialogIsDrawnOverTheMapFromItsOwnTileServer() {
        // Its own suffix separates the overlay's requests from the base layer's ".png?key=api".
        WebApiStub.layers["oseam"] = WebApiStub.tileServer(TileServerStub.tileBaseUrl, ".png?layer=seamarks")
        val act = MainMap.open()
        act.mapView.centerOn(54.3, 10.1)
        assertTrue(act.mapView.applyZoomLevel(12))
        MapLayerToggleDialog().show(act.supportFragmentManager, "dlg.layers") // the dialog of the preview maps' manage button (the drawer opens the layer pages)
        // Idling lets the dialog build its views before the list is searched.
        shadowOf(Looper.getMainLooper()).idle()
        val list = findList((act.supportFragmentManager.findFragmentByTag("dlg.layers") as MapLayerToggleDialog).dialog!!.window!!.decorView)!!
        val adapter = list.expandableListAdapter
        // Flattens every group/child pair and takes the first child whose layer class matches;
        // first() throws if there is none.
        val (g, c) = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { g to it } }
            .first { (g, c) -> (adapter.getChild(g, c) as? LayerDatabase.LayerInfo)?.className?.endsWith("AtlOpenSeaMapTiledOverlayCacheInfo") == true }
        // performItemClick takes a flat list position, so the packed child position is converted
        // first.
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0)
        val overlay = act.mapView.tiledOverlay as AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo
        // The overlay gets its tile source only after the web API answers, so drawing waits for
        // it.
        MainMap.idleUntil(tries = 200) { overlay.tileSource != null }
        draw(act.mapView) { TileServerStub.requests.any { it.startsWith("/tiles/12/") && it.endsWith(".png?layer=seamarks") } }
        assertTrue(WebApiStub.requests.any { it.endsWith("json/gts?ld=oseam") })
    }

    @Test
    fun theDanishOrthophotoLayerReadsItsTileMatrixFromTheWmtsCapabilitiesAndDrawsItsTiles() {
        WmtsServerStub.start()
        System.setProperty("mapapp.datafordeler.url", WmtsServerStub.serviceRoot) // the Danish layers read their service directly
        val act = MainMap.open()
        act.mapView.centerOn(55.68, 12.57)
        assertTrue(act.mapView.applyZoomLevel(9))
        val ortho = LayerDatabase.getInstance(act).readLayers("class=?", arrayOf(DKOrthoImgMapLayer::class.java.name)).single()
        assertTrue(act.setBaseLayer(ortho, 0))
        // Cached as zoom 9, column 273, row 160, while the WMTS URL below orders them
        // TileMatrix/TileRow/TileCol: 9/160/273.
        val tile = File(AppHelper.getDataRootDir(act), "tilecache/DKOrthoImg/9/273/160.jpeg")
        draw(act.mapView) { tile.length() > 0 }
        assertTrue(WmtsServerStub.requests.any { it.startsWith("/GeoDanmarkOrto/orto_foraar_webm/1.0.0/WMTS?service=wmts&request=getCapabilities") })
        assertTrue(WmtsServerStub.requests.contains("/wmts/orto_foraar_webm/default/DFD_GoogleMapsCompatible/9/160/273.png"))
    }

    // rules the jobs rest on

    @Test
    fun aWmtsTileMatrixSetGivesTheZoomLevelsByScaleAndTheTileUrlsByMatrixRowAndColumn() {
        // Each halving of the zoom-0 value is one zoom level up: divided by 8, it gives zoom 3.
        for (z in 0..18) assertEquals(z, TileMatrixHelper.getZoomLevel(559082264.0287178 / (1 shl z)))
        // With 512-pixel tiles the same value divided by 2^9 gives zoom 8, one less than 256-pixel
        // tiles would.
        assertEquals(8, TileMatrixHelper.getZoomLevel(559082264.0287178 / 512, 512))
        val caps = WmtsCapabilitiesReader(WmtsCapabilitiesReader.ReaderConfig(WmtsCapabilitiesReader.ReaderConfig.ZoomLevelDetermination.CalcEPSG3857ZoomLevels))
            .readCapabilities(WmtsServerStub.start())!!
        // the GetCapabilities operation listed after GetTile leaves GetTile's URL as it is
        assertEquals(WmtsServerStub.capabilitiesUrl.substringBefore('?') + "/", caps.getTileUrls[Capabilities.Encoding.REST])
        val source = WmtsTileSource(WmtsTileConfig(caps, "DFD_GoogleMapsCompatible", "orto_foraar_webm", "default"))
        // The URL joins layer, style, matrix set, zoom, row and column onto the GetTile base.
        assertEquals(WmtsServerStub.capabilitiesUrl.substringBefore('?') + "/orto_foraar_webm/default/DFD_GoogleMapsCompatible/9/160/273.png",
            source.buildTileUrl(273, 160, 9))
        assertEquals(null, source.buildTileUrl(0, 0, 17)) // the set ends at zoom 16
    }

    @Test
    fun theDanishLayersServeOnlyTilesTouchingDenmarkFromTheirServer() {
        val layer = DKOrthoImgMapLayer()
        assertTrue(layer.isTileInBounds(273, 160, 9)) // Copenhagen
        assertTrue(layer.isTileInBounds(4, 2, 3)) // the zoom 3 tile holding all of Denmark
        assertFalse(layer.isTileInBounds(4, 4, 3)) // 0 N, 0 E
        // An out-of-bounds tile gets no server URL but a local placeholder image instead.
        assertEquals(null, layer.getTileUrl(4, 4, 3))
        assertEquals("tile_oob_white_256.png", layer.getLocalTileName(4, 4, 3))
    }

    /**
     * Depth-first search; returns the first ExpandableListView below v, or null.
     */
    private fun findList(v: android.view.View): ExpandableListView? = v as? ExpandableListView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    /** Draws the map until [done] (the tile threads post back to the main looper), at most 10 s. */
    private fun draw(map: ScreenTileMapView2, done: () -> Boolean) {
        // The map must already be laid out: createBitmap throws on a zero width or height.
        val bmp = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        for (i in 0 until 100) {
            map.draw(Canvas(bmp))
            // Runs the results that the tile threads posted, so the next draw shows the fetched
            // tiles.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(100)
        }
        throw AssertionError("timed out: " + TileServerStub.requests)
    }
}
