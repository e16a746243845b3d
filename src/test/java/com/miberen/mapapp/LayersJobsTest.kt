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
import org.robolectric.annotation.GraphicsMode
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan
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
        val (host, position) = wmsWizard()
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
        // back on the map, which shows the layer the wizard left for it: its tiles are GetMap images of the chosen layer,
        // asked for in the version that the service's capabilities give
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        val map = main.getMapView()
        val frame = android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)
        waitFor { map.draw(android.graphics.Canvas(frame)); WmsServerStub.requests.any { it.contains("REQUEST=GetMap") && it.contains("LAYERS=roads") && it.contains("VERSION=1.3.0") } }
    }

    /** The WMS wizard's layer page: its preview map asks the service again for the tiles it showed once another layer
     *  is checked (they now hold both layers), and it asks in the projection chosen, EPSG:4326 too. */
    @Test
    fun theWmsPreviewAsksForTheLayersCheckedLastInTheProjectionChosen() {
        MainMap.freshLayerDatabase()
        MainMap.open()
        val (host, position) = wmsWizard()
        for (page in 2..3) {
            host.findViewById<Button>(ResourceIds.btProceed).performClick()
            waitFor { position.text == "$page / 4" }
        }
        fun fragments(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
        val map = fragments(host.supportFragmentManager).filterIsInstance<TileMapPreviewFragment>().last().getMapView(0)
        val frame = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888))
        fun boxes(query: String) = ArrayList(WmsServerStub.requests).filter { it.contains("REQUEST=GetMap") && it.contains(query) }
            .map { it.substringAfter("BBOX=").substringBefore('&').split(',').map { v -> Math.round(v.toDouble()) } }.toSet()
        // the first layer (roads) checked: the preview's tiles fetched and kept
        waitFor { map.draw(frame); boxes("LAYERS=roads&").isNotEmpty() && map.pendingRequestsCount == 0 }
        val shown = boxes("LAYERS=roads&")
        // a tap on the row [row] of the layer list, its bottom sheet drawn open (both layers' rows)
        val layers = host.findViewById<androidx.recyclerview.widget.RecyclerView>(ResourceIds.wmsLayersList)
        fun tap(row: Int) = layers.apply { measure(600, 1000); layout(0, 0, 600, 1000) }.getChildAt(row).performClick()
        tap(1) // rivers as well
        waitFor { map.draw(frame); boxes("LAYERS=roads,rivers&").intersect(shown).isNotEmpty() }
        val crs = host.findViewById<android.widget.Spinner>(ResourceIds.selectEpsg)
        crs.setSelection((0 until crs.count).first { crs.getItemAtPosition(it) == "EPSG:4326" })
        tap(1) // rivers off again
        waitFor { map.draw(frame); boxes("CRS=CRS:84").isNotEmpty() }
    }

    /** A Mapsforge map downloaded into the maps folder opens the add-map screen, which works out its min zoom from its
     *  area; saved, the map shows it, its tiles rendered with the shipped render theme (osmarender: water #b5d6f1 on
     *  the land's #f8f8f8). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMapsforgeMapIsAddedAndItsTilesAreRenderedWithTheShippedTheme() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val file = File(BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(main), "lake.map")
        mapsforgeMap(file, 47.0, 11.0, 47.4, 11.6)
        // what the download service tells the app when the map has come (the maps index page's download)
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("ADOWNLOAD_COMPLETE")
            .putExtra(MapApplication.EXTRA_KEY_CONTENT_TYPE_ID, "mapsforge").putExtra(MapApplication.EXTRA_KEY_URI_STR, "file://" + file.path))
        val add = Robolectric.buildActivity(AddLocalRenderedMapActivity::class.java, MainMap.startedIntent(AddLocalRenderedMapActivity::class.java)).setup().get()
        val minZoom = add.findViewById<EditText>(ResourceIds.etMinZoom)
        waitFor { minZoom.text.isNotEmpty() }
        assertTrue(minZoom.isShown && minZoom.width > 0)
        assertTrue(minZoom.text.toString(), minZoom.text.toString().toInt() in 5..12)
        shadowOf(add).clickMenuItem(1) // save
        waitFor { add.isFinishing }
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        val map = main.getMapView()
        assertEquals(file.absolutePath, (map.getTiledMapLayer() as LocalRenderedTileLayer).getLocalFile()?.absolutePath)
        val frame = android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)
        fun count(rgb: Int) = MainMap.countPixels(frame, rgb, 4) // as the tiles stored them
        check(MainMap.idleUntil(400, 20) { map.draw(android.graphics.Canvas(frame)); count(0xb5d6f1) > 2000 && count(0xf8f8f8) > 2000 }) {
            "water ${count(0xb5d6f1)}, land ${count(0xf8f8f8)}"
        }
    }

    /** Writes a Mapsforge map file (format version 3) of the box [s] [w] [n] [e], one zoom interval (zooms 0-21 from
     *  base zoom 8): each of its base zoom tiles holds the box's western half as a natural=water area. */
    private fun mapsforgeMap(file: File, s: Double, w: Double, n: Double, e: Double) {
        val z = 8
        fun micro(deg: Double) = Math.round(deg * 1e6).toInt()
        fun tileX(lon: Double) = floor((lon + 180) / 360 * (1 shl z)).toInt()
        fun tileY(lat: Double) = floor((1 - ln(tan(Math.toRadians(lat)) + 1 / cos(Math.toRadians(lat))) / PI) / 2 * (1 shl z)).toInt()
        fun ByteArrayOutputStream.vbeU(v: Int) { var x = v; while (x >= 0x80) { write(x and 0x7f or 0x80); x = x ushr 7 }; write(x) }
        fun ByteArrayOutputStream.vbeS(v: Int) { var x = abs(v); while (x >= 0x40) { write(x and 0x7f or 0x80); x = x ushr 7 }; write(x or if (v < 0) 0x40 else 0) }
        fun DataOutputStream.string(t: String) { val b = ByteArrayOutputStream(); b.vbeU(t.length); b.write(t.toByteArray()); write(b.toByteArray()) }
        val tiles = (tileY(n)..tileY(s)).flatMap { y -> (tileX(w)..tileX(e)).map { x -> x to y } }
        val blocks = tiles.map { (x, y) ->
            val top = Math.toDegrees(atan(sinh(PI * (1 - 2.0 * y / (1 shl z)))))
            val left = x * 360.0 / (1 shl z) - 180
            val way = ByteArrayOutputStream().apply {
                write(0xff); write(0xff) // in all sub tiles
                write(5 shl 4 or 1) // layer 0, one tag: natural=water (0)
                vbeU(0); write(0) // no name, one block, single deltas
                val ring = listOf(n to w, n to (w + e) / 2, s to (w + e) / 2, s to w, n to w)
                vbeU(1); vbeU(ring.size)
                vbeS(micro(ring[0].first) - micro(top)); vbeS(micro(ring[0].second) - micro(left))
                ring.zipWithNext { a, b -> vbeS(micro(b.first) - micro(a.first)); vbeS(micro(b.second) - micro(a.second)) }
            }.toByteArray()
            ByteArrayOutputStream().apply {
                vbeU(0); vbeU(1); repeat(21) { vbeU(0); vbeU(0) } // zoom table: the way from zoom 0 on
                vbeU(0) // no POIs before the first way
                vbeU(way.size); write(way)
            }.toByteArray()
        }
        val sub = ByteArrayOutputStream()
        var offset = 5L * blocks.size
        for (b in blocks) { for (i in 4 downTo 0) sub.write((offset shr 8 * i).toInt() and 0xff); offset += b.size }
        blocks.forEach { sub.write(it) }
        fun header(start: Long) = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).apply {
                writeInt(3); writeLong(start + sub.size()); writeLong(1_700_000_000_000L)
                writeInt(micro(s)); writeInt(micro(w)); writeInt(micro(n)); writeInt(micro(e))
                writeShort(256); string("Mercator"); writeByte(0)
                writeShort(0); writeShort(1); string("natural=water")
                writeByte(1); writeByte(z); writeByte(0); writeByte(21); writeLong(start); writeLong(sub.size().toLong())
            }
        }.toByteArray()
        val length = header(0).size
        DataOutputStream(file.outputStream()).use {
            it.write("mapsforge binary OSM".toByteArray()); it.writeInt(length); it.write(header(24L + length)); it.write(sub.toByteArray())
        }
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most 10 s. */
    /** The WMS wizard on a screen of its own with the stand-in service's URL entered, and its page label. The free version
     *  does not pass the wizard activity's licence check (flag 8): the tries begin behind it. */
    private fun wmsWizard(): Pair<AppCompatActivity, TextView> {
        val url = WmsServerStub.start()
        assertTrue(Robolectric.buildActivity(AddWMSLayerFragmentActivity2::class.java).setup().get().isFinishing)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val wizard = WmsWizardFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, wizard, "fragWMS").commitNow()
        idle()
        wizard.setWmsUrl(url)
        return host to host.findViewById(ResourceIds.tvPosition)
    }

    private fun waitFor(done: () -> Boolean) = check(MainMap.idleUntil(200, done = done)) { "timed out" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private inline fun <reified T : View> find(root: View): T = findIn(root, T::class.java)!!

    private fun <T : View> findIn(v: View, cls: Class<T>): T? =
        if (cls.isInstance(v)) cls.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findIn(g.getChildAt(it), cls) } }
}
