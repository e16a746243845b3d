package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import app.mapcache.ui.WmsWizardFragment
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayersJobsTest {

    @Test
    fun choosingABaseLayerInTheLayerDialogShowsItOnTheMapAndRemembersIt() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        MainMap.localLayer(main, "topo")
        MapLayerToggleDialog().show(main.supportFragmentManager, "dlg.layers") // the dialog of the preview maps' manage button
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("dlg.layers") as MapLayerToggleDialog
        val list = find<ExpandableListView>(dialog.dialog!!.window!!.decorView)
        val current = main.getMapView().getTiledMapLayer()?.layerId
        val adapter = list.expandableListAdapter
        val (group, child) = (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { g to it } }
            .first { (g, c) -> (adapter.getChild(g, c) as? LayerDatabase.LayerInfo)?.let { !it.overlay && it.id != current } == true }
        val chosen = adapter.getChild(group, child) as LayerDatabase.LayerInfo
        list.performItemClick(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0)
        idle()
        assertEquals(chosen.id, main.getMapView().getTiledMapLayer()!!.layerId)
        assertEquals(chosen.id, PreferenceManager.getDefaultSharedPreferences(main).getLong("map.layer.id", -1))
    }

    @Test
    fun aLocalTileFolderBecomesALayer() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val folder = File(main.filesDir, "osmtiles").apply { File(this, "12/2200").mkdirs() }
        File(folder, "12/2200/1343.png").writeBytes(ByteArray(64))
        File(folder, "13").mkdirs()
        main.startActivity(Intent(main, AddLocalCacheLayerFragmentActivity::class.java))
        val wizard = Robolectric.buildActivity(AddLocalCacheLayerFragmentActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        wizard.findViewById<Button>(ViewIds.btBrowse).performClick()
        val browse = shadowOf(wizard).nextStartedActivityForResult
        shadowOf(wizard).receiveResult(browse.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(folder)))
        val name = wizard.findViewById<EditText>(ViewIds.etName)
        MainMap.idleUntil(200) { name.text.isNotEmpty() }
        assertEquals("12", wizard.findViewById<EditText>(ViewIds.etMinZoom).text.toString())
        wizard.findViewById<Button>(ViewIds.btTest).performClick()
        idle()
        shadowOf(wizard).clickMenuItem(1609)
        idle()
        assertTrue(wizard.isFinishing)
        SQLiteDatabase.openDatabase(main.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select label, img_ext, min_zoom, max_zoom from layers where lc_name=?", arrayOf(folder.absolutePath)).use {
                assertTrue(it.moveToFirst())
                assertEquals(listOf("osmtiles", ".png", "12", "13"), (0 until 4).map { c -> it.getString(c) })
            }
        }
    }

    @Test
    fun aWmsLayerChosenFromTheServicesCapabilitiesIsStored() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val url = WmsServerStub.start()
        // the free version does not pass the wizard's licence check (flag 8): the tries begin behind it
        assertTrue(Robolectric.buildActivity(AddWMSLayerFragmentActivity2::class.java).setup().get().isFinishing)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val wizard = WmsWizardFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, wizard, "fragWMS").commitNow()
        idle()
        wizard.setWmsUrl(url)
        val position = host.findViewById<TextView>(ResourceIds.tvPosition)
        for (page in 2..4) {
            host.findViewById<Button>(ResourceIds.btProceed).performClick()
            waitFor { position.text == "$page / 4" }
            if (page == 3) { // the layer page: the service's layers listed, the first one checked
                val layers = MainMap.shown(host.findViewById<androidx.recyclerview.widget.RecyclerView>(ResourceIds.wmsLayersList))
                assertEquals("Roads", MainMap.shown(layers.getChildAt(0).findViewById<TextView>(ResourceIds.title_view)).text.toString())
                MainMap.shown(layers.getChildAt(0).findViewById<View>(ResourceIds.container))
            }
        }
        host.findViewById<Button>(ResourceIds.btProceed).performClick()
        waitFor { host.isFinishing }
        SQLiteDatabase.openDatabase(main.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select label, extra from layers where category='WMS'", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("Stand-in WMS", it.getString(0))
                assertEquals("roads", org.json.JSONObject(it.getString(1)).getString("layers"))
            }
        }
        // back on the map, which shows the layer the wizard left for it: its tiles are GetMap images of the chosen layer
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        val map = main.getMapView()
        val frame = android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)
        waitFor { map.draw(android.graphics.Canvas(frame)); WmsServerStub.requests.any { it.contains("REQUEST=GetMap") && it.contains("LAYERS=roads") } }
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most 10 s. */
    private fun waitFor(done: () -> Boolean) = check(MainMap.idleUntil(200, done = done)) { "timed out" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private inline fun <reified T : View> find(root: View): T = findIn(root, T::class.java)!!

    private fun <T : View> findIn(v: View, cls: Class<T>): T? =
        if (cls.isInstance(v)) cls.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findIn(g.getChildAt(it), cls) } }
}
