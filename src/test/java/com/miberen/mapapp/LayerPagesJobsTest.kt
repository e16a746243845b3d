/*
 * Drives the layer pages and the manage-layers tools under Robolectric: it opens the pages from
 * the drawer, switches tabs, taps list rows by layer id and checks the map view, preferences,
 * drawn pixels and files. openPages, page and tap wrap the steps a user takes, and tap scrolls the
 * RecyclerView so that a view holder exists before its item view is clicked. Two tests use native
 * graphics, so the map's drawing can be read back as pixels and compared with the colours
 * TileServerStub gives each tile. Background loads are awaited with waitFor, while idle advances
 * the main looper by 20 ms.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.bulkdownload.LayerDatabase
import app.dialog2.AlertDialogFragment
import app.layers.MultilevelLayerToggleFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import java.io.File

/** Choosing layers on the layer pages (the drawer's layer entry) and the manage-layers menu's tools. */
@RunWith(RobolectricTestRunner::class)
class LayerPagesJobsTest {

    /** The maps tab: a tapped built-in layer becomes the map's base layer, is remembered, and the pages close. */
    @Test
    fun aBaseLayerTappedOnTheMapsTabIsShownAndRemembered() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        // The built-in topo layer is picked by its class name, so the test does not depend on its
        // id.
        val topo = LayerDatabase.getInstance(main).queryUserLayersFiltered(true).first { it.className == AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java.name }
        // Tab 0 is the maps tab.
        tap(page(openPages(main), 0), topo.id)
        // The pages fragment is removed in posted work after the tap, so its absence is polled.
        waitFor { main.supportFragmentManager.findFragmentByTag("layerToggle") == null }
        assertEquals(topo.id, main.getMapView().getTiledMapLayer()!!.layerId)
        // The choice is kept in the default preferences under "map.layer.id".
        assertEquals(topo.id, PreferenceManager.getDefaultSharedPreferences(main).getLong("map.layer.id", -1))
    }

    /** The overlays tab: a tap lays the overlay over the map, a second tap takes it off. */
    @Test
    fun anOverlayTappedOnTheOverlaysTabIsToggled() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        // The sea map overlay is picked by its class name, so the test does not depend on its id.
        val seamap = LayerDatabase.getInstance(main).queryLayersByType(true).first { it.className == AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java.name }
        val overlays = page(openPages(main), 1)
        // The same page is tapped twice: the first tap sets the map's tiled overlay, and the
        // second clears it to null.
        tap(overlays, seamap.id)
        assertEquals(seamap.id, main.getMapView().getTiledOverlay()!!.layerId)
        tap(overlays, seamap.id)
        assertNull(main.getMapView().getTiledOverlay())
    }

    /** The clear buttons: "clear layers" takes the overlay off the map and closes the pages; "clear map" takes the overlay and a shown track off. */
    @Test
    fun theClearButtonsTakeTheOverlayAndTheShownTrackOffTheMap() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val seamap = LayerDatabase.getInstance(main).queryLayersByType(true).first { it.className == AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java.name }
        val pages = openPages(main)
        tap(page(pages, 1), seamap.id)
        page(pages, 0) // the maps tab shows "clear layers", the other tabs "clear map"
        // Clear layers only removes the overlay; the pages then close in posted work.
        clearButton(main, ResourceIds.bt_clear_layers).performClick()
        assertNull(main.getMapView().getTiledOverlay())
        waitFor { main.supportFragmentManager.findFragmentByTag("layerToggle") == null }

        val db = app.bulkdownload.TrackDatabase.getInstance(main)
        // Three recorded points 0.01° of latitude and one minute apart, enough to save as a track.
        for (k in 0 until 3) db.addRecordedPoint(android.location.Location("gps").apply { latitude = 48.0 + k * 0.01; longitude = 11.0; time = 1_800_000_000_000L + k * 60_000 }, 1f, 0f)
        // showTracks starts an intent instead of changing the map directly; the intent is picked
        // up below.
        app.bulkdownload.TrackDatabase.showTracks(main, longArrayOf(db.saveRecordedTrack(geo2.TrackInfo("Lake walk", null, null))))
        // The intent from showTracks goes to the running activity's protected onNewIntent by
        // reflection, since the activity is already open and Robolectric delivers nothing by
        // itself.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(main, "onNewIntent",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, shadowOf(main).nextStartedActivity))
        // The track overlay loads in the background, so it is polled until it holds track ids.
        waitFor { main.overlayManager.getTrackOverlay()?.getTrackIds() != null }
        // The pages are opened again and the overlay is put back, so clear map has both an overlay
        // and a track to remove.
        tap(page(openPages(main), 1), seamap.id)
        val clearMap = clearButton(main, ResourceIds.bt_clear_map)
        // Clear map is enabled while something is shown and must be disabled once the map is
        // clear.
        assertTrue(clearMap.isEnabled)
        clearMap.performClick()
        assertNull(main.getMapView().getTiledOverlay())
        assertTrue(main.mapView.mapOverlays.none { it is TrackOverlay })
        assertTrue(!clearMap.isEnabled)
    }

    /** The layer pages' button [id], shown with a size. */
    private fun clearButton(main: MainMapActivity, id: Int): Button =
        main.supportFragmentManager.findFragmentByTag("layerToggle")!!.requireView().findViewById<Button>(id).also { assertTrue(it.isShown && it.height > 0) }

    /** An overlay switched on on the overlays tab is drawn at once over the map's tiles, with the opacity stored for it
     *  (the legend's slider); a changed opacity is drawn anew. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOverlaySwitchedOnIsDrawnWithItsOpacity() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val map = main.getMapView()
        val base = TileServerStub.colorOf(3, 4, 4) // the built-in layer's tile right below and right of 0°/0° at zoom 3
        // More than 10 000 matching pixels means a good part of a 256 × 256 tile (65 536 pixels)
        // is on the screen, not a few stray pixels.
        waitFor { pixels(map, base) > 10_000 }
        // the user's tile server overlay, whose red tiles of zoom 3 an earlier session left in its cache
        val layer = CustomTileCacheInfo().apply {
            initialize(main, CustomTileCacheInfo.TileCacheConfig("osm", TileServerStub.start() + "red/", ".png", "Red", "Red", ".png", null, 0, 5, 256, true, true), null)
        }
        val overlay = LayerDatabase.getInstance(main).insertTileServerLayer(main, layer, true, true, null)!!
        // A 256 × 256 all-red PNG is encoded once, and its bytes are written for every tile of
        // zoom 3.
        val red = ByteArrayOutputStream().also { Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Zoom 3 has 8 × 8 tiles, so x and y from 0 to 7 cover the whole world, laid out as
        // z/x/y.png in the layer's cache folder.
        for (x in 0..7) for (y in 0..7) File(AppHelper.getLayerCacheDir(main, layer), "3/$x/$y.png").apply { parentFile!!.mkdirs() }.writeBytes(red.toByteArray())
        // The 40 % opacity is stored before the overlay is switched on, so the very first drawing
        // must already use it.
        LayerDatabase.getInstance(main).setLayerOpacity(overlay.id, 40f)
        tap(page(openPages(main), 1), overlay.id)
        assertEquals(overlay.id, map.getTiledOverlay()!!.layerId)
        // Red at 0.4 over the base: each channel is 0.4 · top + 0.6 · under, so a base channel of
        // 0 under the red channel of 255 becomes 102.
        waitFor { pixels(map, blend(base, 0xff0000, 0.4)) > 10_000 }
        // At 100 % the overlay is opaque; invalidate asks for a redraw, after which pure red must
        // cover the view.
        map.getTiledOverlay()!!.opacity = 100f // as the legend's slider sets it
        map.invalidate()
        waitFor { pixels(map, 0xff0000) > 10_000 }
    }

    /** The pixels of [map], drawn now, within 3 of the colour [rgb] in each channel. */
    private fun pixels(map: ScreenTileMapView2, rgb: Int): Int {
        val bmp = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        // Draws the whole view into the bitmap now, so every call sees the current opacity and
        // whatever tiles have loaded.
        map.draw(Canvas(bmp))
        return MainMap.countPixels(bmp, rgb, 3)
    }

    /** [top] laid over [under] with the opacity [alpha]. */
    private fun blend(under: Int, top: Int, alpha: Double): Int =
        (0..16 step 8).sumOf { ((top shr it and 0xff) * alpha + (under shr it and 0xff) * (1 - alpha)).roundToInt() shl it }

    /** The user layers tab lists the user's own layers (a tile folder here); a tap shows it on the map. */
    @Test
    fun aUsersOwnLayerIsChosenOnTheUserLayersTab() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val own = MainMap.localLayer(main, "topo")
        // Tab 2 is the user layers tab; the tap makes the user's own layer the base layer at once,
        // with no polling.
        tap(page(openPages(main), 2), own.id)
        assertEquals(own.id, main.getMapView().getTiledMapLayer()!!.layerId)
    }

    /** The maps tab's Nordic group: the Danish screen map becomes the base layer in its own grid (UTM 32N) and is drawn from the WMTS service. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDanishScreenMapTappedInTheNordicGroupIsDrawnFromItsWmtsService() {
        MainMap.freshLayerDatabase()
        // The WMTS stub starts before the map opens, so its root can be set as the service address
        // first.
        WmtsServerStub.start()
        System.setProperty("mapapp.datafordeler.url", WmtsServerStub.serviceRoot) // the Danish layers read their service directly
        // The property is cleared in finally, so later tests do not read this address even if this
        // one fails.
        try {
            val main = MainMap.open()
            // The screen map is picked by its class name among the maps tab's layers.
            val skaerm = LayerDatabase.getInstance(main).queryUserLayersFiltered(true).first { it.className == com.miberen.mapapp.layers.DKSkaermkortMapLayer::class.java.name }
            tap(page(openPages(main), 0), skaerm.id)
            waitFor { main.supportFragmentManager.findFragmentByTag("layerToggle") == null }
            val map = main.getMapView()
            assertEquals(skaerm.id, map.getTiledMapLayer()!!.layerId)
            assertEquals(25832, map.getTiledMapLayer()!!.getSrid())
            // Centres the map before the zoom, so the tile checked below is in view.
            map.centerOn(55.68, 12.57)
            // applyZoomLevel reports whether the zoom was taken; false fails the test here.
            assertTrue(map.applyZoomLevel(9)) // the layer's zoom 9 is the set's matrix 2 (409.6 m a pixel)
            // Copenhagen lies in matrix 2's column 5, row 3; the stand-in draws that tile in its own colour
            val bmp = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
            val color = TileServerStub.colorOf(2, 5, 3)
            // The drawing is repeated inside the poll, because tiles arrive from the server in the
            // background and each drawing shows only what has loaded so far.
            waitFor { map.draw(Canvas(bmp)); MainMap.countPixels(bmp, color) > 10_000 }
            assertTrue(WmtsServerStub.requests.any { it.startsWith("/Dkskaermkort/topo_skaermkort_wmts/1.0.0/wmts?service=wmts&request=getCapabilities") })
            // The REST path gives matrix, row and column, so 2/3/5 is row 3 and column 5, unlike
            // the z/x/y order of a plain tile server.
            assertTrue(WmtsServerStub.requests.contains("/wmts/skaermkort/default/View1/2/3/5.png"))
        } finally {
            System.clearProperty("mapapp.datafordeler.url")
        }
    }

    /** Manage layers' "clear tile cache": it counts the cached tiles, asks, and deletes them. */
    @Test
    fun clearingTheTileCacheDeletesTheCachedTiles() {
        val manage = openManageLayers()
        // Two eight-byte tiles go into the tile cache folder, and the dialog must count both.
        val cache = File(AppHelper.getDataRootDir(manage), "tilecache/").apply { File(this, "osm/3/4").mkdirs() }
        File(cache, "osm/3/4/2.png").writeBytes(ByteArray(8)); File(cache, "osm/3/4/3.png").writeBytes(ByteArray(8))
        // reset layers, database info and copy layers.db are handled, but the menu doesn't offer them
        val menu = org.robolectric.fakes.RoboMenu(manage).also { manage.onCreateOptionsMenu(it) }
        assertTrue(menu.findItem(14) != null && listOf(11, 12, 18).none { menu.findItem(it) != null })
        // Item 14 is clicked through the shadow; the counting runs in the background, and the
        // dialog comes after it.
        shadowOf(manage).clickMenuItem(14)
        waitFor { manage.supportFragmentManager.fragments.any { it is AlertDialogFragment } }
        val ask = manage.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single()
        // The dialog's message argument states the counted number of files.
        assertTrue(ask.requireArguments().getString("msg")!!.contains("contains 2 files"))
        ask.dialog!!.findViewById<Button>(android.R.id.button1).performClick()
        // The delete runs in background work, so the folder's removal is polled.
        waitFor { !cache.exists() }
    }

    // rules the jobs rest on

    /** The maps tab groups the Danish layers, the historic maps nested in their group, and leaves them out of the plain group. */
    @Test
    fun theMapsTabNestsTheHistoricMapsInTheNordicGroup() {
        MainMap.freshLayerDatabase()
        // The maps tab's RecyclerView has the list id android.R.id.list.
        val list = page(openPages(MainMap.open()), 0).requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // flatList is read for group entries, each with an id and children whose values may be
        // LayerInfo.
        val groups = (list.adapter as com.miberen.mapapp.ui.TreeListAdapter).flatList
        // Short class names of one group's layer children, in list order; single() fails unless
        // exactly one group has the id.
        fun classes(id: Long) = groups.single { it.id == id }.children.mapNotNull { (it.value as? LayerDatabase.LayerInfo)?.className?.substringAfterLast('.') }
        assertEquals(listOf("DKOrthoImgMapLayer", "DKKort25MapLayer", "DKSkaermkortMapLayer"), classes(2000))
        assertEquals(listOf("HistoricTopo25PreussenMapLayer", "HistoricTopo1953MapLayer", "HistoricTopo1980MapLayer"), classes(2001))
        // The plain group holds no DK or Historic layer, so no layer is listed twice.
        assertTrue(classes(200).none { it.startsWith("DK") || it.startsWith("Historic") })
    }

    /** Opens the layer pages from the drawer's layer entry (5). */
    private fun openPages(main: MainMapActivity): ViewPager {
        MainMap.drawerEntry(main, 5)
        // The pages fragment is added in posted work, so it is polled until its view exists.
        waitFor { main.supportFragmentManager.findFragmentByTag("layerToggle")?.view != null }
        // Returns the pager that lies inside the pages fragment's view.
        return (main.supportFragmentManager.findFragmentByTag("layerToggle") as MultilevelLayerToggleFragment).requireView().findViewById(ResourceIds.viewpager)
    }

    /**
     * Sets the pager to index, idles 20 ms, and returns the fragment that the tabs adapter gives
     * for that index.
     */
    private fun page(pager: ViewPager, index: Int): Fragment {
        pager.currentItem = index
        idle()
        return (pager.adapter as MultilevelLayerToggleFragment.LayerTabsAdapter).getItem(index)
    }

    /** Taps the row of the layer [layerId] on a page once its list has loaded. */
    private fun tap(page: Fragment, layerId: Long) {
        val list = page.requireView().findViewById<RecyclerView>(android.R.id.list)
        // The list loads in the background, so it is polled until it has rows.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        MainMap.shown(list)
        // items is the flat list of rows; the layer's row is the first whose value is a LayerInfo
        // with that id.
        val flat = (list.adapter as com.miberen.mapapp.ui.TreeListAdapter).items
        val pos = flat.indexOfFirst { (it.value as? LayerDatabase.LayerInfo)?.id == layerId }
        // Scrolled first, because a RecyclerView binds holders only for rows in view, so a row far
        // down would have no holder to click.
        list.scrollToPosition(pos)
        // The holder appears after the layout pass that the scroll posts.
        waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        // Clicks the row's item view; its click handler makes the switch.
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
    }

    /** Manage layers from the drawer's entry 7, with the long-running-task service its deletes run in. */
    private fun openManageLayers(): ManageLayersListFragmentActivity {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        MainMap.bindTaskService()
        MainMap.drawerEntry(main, 7)
        // Built from the intent the drawer entry started, because Robolectric launches no activity
        // itself.
        return Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java, MainMap.startedIntent(ManageLayersListFragmentActivity::class.java)).setup().get()
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most 10 s. */
    private fun waitFor(done: () -> Boolean) = check(MainMap.idleUntil(200, 20, done)) { "timed out" }

    /**
     * Advances the main looper by 20 ms of looper time, enough for short UI posts between steps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
}
