package com.miberen.mapapp

import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Choosing layers on the layer pages (the drawer's layer entry) and the manage-layers menu's tools. */
@RunWith(RobolectricTestRunner::class)
class LayerPagesJobsTest {

    /** The maps tab: a tapped built-in layer becomes the map's base layer, is remembered, and the pages close. */
    @Test
    fun aBaseLayerTappedOnTheMapsTabIsShownAndRemembered() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val topo = LayerDatabase.getInstance(main).queryUserLayersFiltered(true).first { it.className == AtlTileCacheInfo.OpenTopoMapsTileCacheInfo::class.java.name }
        tap(page(openPages(main), 0), topo.id)
        waitFor { main.supportFragmentManager.findFragmentByTag("layerToggle") == null }
        assertEquals(topo.id, main.getMapView().getTiledMapLayer()!!.layerId)
        assertEquals(topo.id, PreferenceManager.getDefaultSharedPreferences(main).getLong("map.layer.id", -1))
    }

    /** The overlays tab: a tap lays the overlay over the map, a second tap takes it off. */
    @Test
    fun anOverlayTappedOnTheOverlaysTabIsToggled() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val seamap = LayerDatabase.getInstance(main).queryLayersByType(true).first { it.className == AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo::class.java.name }
        val overlays = page(openPages(main), 1)
        tap(overlays, seamap.id)
        assertEquals(seamap.id, main.getMapView().getTiledOverlay()!!.layerId)
        tap(overlays, seamap.id)
        assertNull(main.getMapView().getTiledOverlay())
    }

    /** The user layers tab lists the user's own layers (a tile folder here); a tap shows it on the map. */
    @Test
    fun aUsersOwnLayerIsChosenOnTheUserLayersTab() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val own = MainMap.localLayer(main, "topo")
        tap(page(openPages(main), 2), own.id)
        assertEquals(own.id, main.getMapView().getTiledMapLayer()!!.layerId)
    }

    /** Manage layers' "clear tile cache": it counts the cached tiles, asks, and deletes them. */
    @Test
    fun clearingTheTileCacheDeletesTheCachedTiles() {
        val manage = openManageLayers()
        val cache = File(AppHelper.getDataRootDir(manage), "tilecache/").apply { File(this, "osm/3/4").mkdirs() }
        File(cache, "osm/3/4/2.png").writeBytes(ByteArray(8)); File(cache, "osm/3/4/3.png").writeBytes(ByteArray(8))
        shadowOf(manage).clickMenuItem(14)
        waitFor { manage.supportFragmentManager.fragments.any { it is AlertDialogFragment } }
        val ask = manage.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single()
        assertTrue(ask.requireArguments().getString("msg")!!.contains("contains 2 files"))
        ask.dialog!!.findViewById<Button>(android.R.id.button1).performClick()
        waitFor { !cache.exists() }
    }

    /** Manage layers' "database info": the layer set's version and the data folder. */
    @Test
    fun theDatabaseInfoShowsTheLayerSetVersionAndTheDataFolder() {
        val manage = openManageLayers()
        shadowOf(manage).clickMenuItem(12)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val info = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("1", info.findViewById<TextView>(R.id.versionTV).text.toString())
        assertEquals(AppHelper.getDataRootDir(manage).absolutePath, info.findViewById<TextView>(R.id.pathTV).text.toString())
    }

    // rules the jobs rest on

    /** The maps tab groups the Danish layers, the historic maps nested in their group, and leaves them out of the plain group. */
    @Test
    fun theMapsTabNestsTheHistoricMapsInTheNordicGroup() {
        MainMap.freshLayerDatabase()
        val list = page(openPages(MainMap.open()), 0).requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        val groups = (list.adapter as com.miberen.mapapp.ui.TreeListAdapter).flatList
        fun classes(id: Long) = groups.single { it.id == id }.children.mapNotNull { (it.value as? LayerDatabase.LayerInfo)?.className?.substringAfterLast('.') }
        assertEquals(listOf("DKOrthoImgMapLayer", "DKKort25MapLayer"), classes(2000))
        assertEquals(listOf("HistoricTopo25PreussenMapLayer", "HistoricTopo1953MapLayer", "HistoricTopo1980MapLayer"), classes(2001))
        assertTrue(classes(200).none { it.startsWith("DK") || it.startsWith("Historic") })
    }

    /** Opens the layer pages from the drawer's layer entry (5). */
    private fun openPages(main: MainMapActivity): ViewPager {
        val drawer = main.getNavigationDrawer().requireView().findViewById<ListView>(R.id.navframe_listview)
        val entry = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as NavigationDrawerFragment.NavigationItem).id == 5 }
        drawer.performItemClick(drawer.adapter.getView(entry, null, drawer), entry, 0)
        waitFor { main.supportFragmentManager.findFragmentByTag("layerToggle")?.view != null }
        return (main.supportFragmentManager.findFragmentByTag("layerToggle") as MultilevelLayerToggleFragment).requireView().findViewById(ResourceIds.viewpager)
    }

    private fun page(pager: ViewPager, index: Int): Fragment {
        pager.currentItem = index
        idle()
        return (pager.adapter as MultilevelLayerToggleFragment.LayerTabsAdapter).getItem(index)
    }

    /** Taps the row of the layer [layerId] on a page once its list has loaded. */
    private fun tap(page: Fragment, layerId: Long) {
        val list = page.requireView().findViewById<RecyclerView>(android.R.id.list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        MainMap.shown(list)
        val flat = (list.adapter as com.miberen.mapapp.ui.TreeListAdapter).items
        val pos = flat.indexOfFirst { (it.value as? LayerDatabase.LayerInfo)?.id == layerId }
        list.scrollToPosition(pos)
        waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
    }

    /** Manage layers from the drawer's entry 7, with the long-running-task service its deletes run in. */
    private fun openManageLayers(): ManageLayersListFragmentActivity {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        MainMap.bindTaskService()
        val drawer = main.getNavigationDrawer().requireView().findViewById<ListView>(R.id.navframe_listview)
        val entry = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as NavigationDrawerFragment.NavigationItem).id == 7 }
        drawer.performItemClick(drawer.adapter.getView(entry, null, drawer), entry, 0)
        return Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java, MainMap.startedIntent(ManageLayersListFragmentActivity::class.java)).setup().get()
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most 10 s. */
    private fun waitFor(done: () -> Boolean) = check(MainMap.idleUntil(200, 20, done)) { "timed out" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
}
