package com.miberen.mapapp

import android.os.Looper
import android.widget.ExpandableListView
import android.widget.SeekBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.view.WideSeekbar
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/** The jobs of the map screen's interaction: the legend drawer, the map's taps and modes. */
@RunWith(RobolectricTestRunner::class)
class InteractionJobsTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds (background work posts back to it), at most ~5 s. */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** Legend drawer (large screens list the legend): an overlay layer's opacity row writes the opacity to the layer database. */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun legendSetsLayerOpacity() {
        val act = MainMap.open()
        val db = LayerDatabase.getInstance(app)
        val layer = CustomTileCacheInfo().apply {
            initialize(app, CustomTileCacheInfo.TileCacheConfig("osm", "http://127.0.0.1:9/tiles/", null, "Topo", "Topo", ".png", null, 0, 18, 256, true, false), null)
        }
        val info = db.insertTileServerLayer(app, layer, true, true, null)!!
        assertTrue(act.setTiledOverlay2(info, 0))

        act.openMapInfo(0)
        // the drawer's slide animation draws no frames here: it ends at once, as it does on a device
        act.findViewById<DrawerLayout>(R.id.drawerLayout)!!.openDrawer(GravityCompat.START, false)
        val list = act.getMapLegendFragment().requireView().findViewById<ExpandableListView>(ViewIds.legendList)!!
        idleUntil { list.expandableListAdapter != null }
        val group = (list.expandableListAdapter as MapLegendFragment.LegendListAdapter).groups.indexOfFirst { it.layer === act.getMapView().tiledOverlay }
        val row = list.expandableListAdapter.getChildView(group, 0, false, null, list) as WideSeekbar
        val seekBar = (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<SeekBar>().first()
        seekBar.progress = 60 // 10 % + 60 steps of 1 % = 70 %

        assertEquals(70f, act.getMapView().tiledOverlay!!.opacity)
        idleUntil { db.getLayerById(info.id)!!.opacity == 70f }
        assertEquals(70f, db.getLayerById(info.id)!!.opacity)
    }
}
