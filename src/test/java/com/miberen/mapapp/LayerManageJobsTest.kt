package com.miberen.mapapp

import android.content.DialogInterface
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.LayerDatabase
import app.dialog2.AlertDialogFragment
import app.dialog2.NameInputDialog
import app.mapcache.ui.OnlineLayerFragment
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo2.BoundingBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The jobs of managing and adding map layers: the manage-layers screens, the add-layer menu, the online tile layer wizard. */
@RunWith(RobolectricTestRunner::class)
class LayerManageJobsTest {

    /** Manage layers (drawer entry 7): a layer's details screen renames it in layers.db. */
    @Test
    fun aLayerRenamedInManageLayersKeepsItsNewLabel() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        MainMap.bindTaskService()
        val layer = MainMap.localLayer(main, "topo")
        MainMap.drawerEntry(main, 7)
        val screen = opened(ManageLayersListFragmentActivity::class.java)
        val list = screen.get()
        val rows = findIn(list.window.decorView, RecyclerView::class.java)!!
        waitFor { (rows.adapter?.itemCount ?: 0) > 0 }
        rows.scrollToPosition(rows.adapter!!.itemCount - 1) // the user's layers come after the built-in ones
        waitFor { findText(list.window.decorView, "topo") != null }
        clickable(findText(list.window.decorView, "topo")!!).performClick()
        val details = follow(ManageLayerDetailsFragmentActivity::class.java)
        assertEquals(layer.id, details.intent.getLongExtra("layerId", -1))
        assertEquals("topo", MainMap.shown(details.findViewById<TextView>(ResourceIds.tvLayerName)).text.toString())
        shadowOf(details).clickMenuItem(1) // rename
        idle()
        val ask = details.supportFragmentManager.fragments.filterIsInstance<NameInputDialog>().single()
        ask.dialog!!.findViewById<EditText>(ResourceIds.name_edit).setText("Topo 1:25k")
        ask.dialog!!.findViewById<Button>(android.R.id.button1).performClick()
        idle()
        assertEquals("Topo 1:25k", column(main, "label", layer.id))
        // back on the list, the renamed layer is still the selected one, past the list's delayed refresh of it
        screen.pause().stop().restart().start().resume()
        MainMap.idleUntil(25, 20)
        rows.scrollToPosition(rows.adapter!!.itemCount - 1)
        waitFor { findText(list.window.decorView, "Topo 1:25k") != null }
        assertEquals(ContextCompat.getColor(main, R.color.selectedBackground),
            ((clickable(findText(list.window.decorView, "Topo 1:25k")!!).background) as android.graphics.drawable.ColorDrawable).color)
    }

    /** Manage layers' filter (its menu): "built-in layers" lists only the layers the app brings, "overlays" only the overlays. */
    @Test
    fun theManageLayersFilterListsOnlyTheBuiltInLayersOrOnlyTheOverlays() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        MainMap.bindTaskService()
        MainMap.localLayer(main, "topo")
        LayerDatabase.getInstance(main).insertTileServerLayer(main, CustomTileCacheInfo().apply {
            initialize(main, CustomTileCacheInfo.TileCacheConfig("osm", "http://127.0.0.1:9/hiking/", null, "Hiking", "Hiking", ".png", null, 0, 18, 256, true, true), null)
        }, true, true, null)
        MainMap.drawerEntry(main, 7)
        val screen = opened(ManageLayersListFragmentActivity::class.java)
        val list = screen.get()
        val rows = findIn(list.window.decorView, RecyclerView::class.java)!!
        fun filter(choice: Int, on: ManageLayersListFragmentActivity = list) {
            shadowOf(on).clickMenuItem(10); idle()
            val dlg = on.supportFragmentManager.fragments.filterIsInstance<app.dialog2.MultiChoiceDialogFragment>().last().dialog as android.app.AlertDialog
            val choices = MainMap.shown(dlg.listView) // its rows laid out with the choices made before
            (0 until 3).filter { choices.isItemChecked(it) != (it == choice) }.forEach { choices.performItemClick(choices.getChildAt(it), it, it.toLong()) }
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        fun count(where: String) = SQLiteDatabase.openDatabase(main.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { db -> db.rawQuery("select count(*) from layers where $where", null).use { it.moveToFirst(); it.getInt(0) } }
        waitFor { (rows.adapter?.itemCount ?: 0) > 0 }
        val all = rows.adapter!!.itemCount
        filter(2) // built-in layers
        waitFor { rows.adapter?.itemCount == count("user_defined=0") }
        filter(0) // overlays
        waitFor { rows.adapter?.itemCount == count("overlay!=0") }
        assertTrue(count("overlay!=0") < count("user_defined=0"))
        // the screen opened again keeps the filter; turned off there, it stays off at the next opening
        fun reopened(old: org.robolectric.android.controller.ActivityController<ManageLayersListFragmentActivity>, rowCount: Int) =
            old.pause().stop().destroy().let {
                MainMap.drawerEntry(main, 7)
                opened(ManageLayersListFragmentActivity::class.java)
                    .also { again -> waitFor { findIn(again.get().window.decorView, RecyclerView::class.java)!!.adapter?.itemCount == rowCount } }
            }
        val again = reopened(screen, count("overlay!=0"))
        filter(-1, again.get())
        waitFor { findIn(again.get().window.decorView, RecyclerView::class.java)!!.adapter?.itemCount == all }
        reopened(again, all)
    }

    /** The map's layer dialog, with its buttons: "Manage" opens the layer manager. */
    @Test
    fun theLayerDialogsManageButtonOpensTheLayerManager() {
        val main = MainMap.open()
        val dlg = MapLayerToggleDialog()
        dlg.show(main.supportFragmentManager, "layers"); idle()
        MainMap.bindTaskService()
        MainMap.shown((dlg.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
        follow(ManageLayersListFragmentActivity::class.java)
    }

    /** Deleting a user's layer in its details screen (opened by the list's "layerId" extra) removes its row and its cached tiles. */
    @Test
    fun aDeletedLayerLosesItsRowAndItsCachedTiles() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        MainMap.bindTaskService()
        val layer = CustomTileCacheInfo().apply {
            initialize(main, CustomTileCacheInfo.TileCacheConfig("osm", TileServerStub.start() + "gone/", ".png", "Gone", "Gone", ".png", null, 0, 5, 256, true, false), null)
        }
        val row = LayerDatabase.getInstance(main).insertTileServerLayer(main, layer, true, false, null)!!
        val tiles = AppHelper.getLayerCacheDir(main, layer)!!.apply { File(this, "3/4").mkdirs(); File(this, "3/4/2.png").writeBytes(ByteArray(8)) }
        main.startActivity(Intent(main, ManageLayersListFragmentActivity::class.java).putExtra("layerId", row.id))
        follow(ManageLayersListFragmentActivity::class.java)
        val details = follow(ManageLayerDetailsFragmentActivity::class.java)
        shadowOf(details).clickMenuItem(0) // delete: it asks first
        idle()
        val ask = details.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single()
        ask.dialog!!.findViewById<Button>(android.R.id.button1).performClick()
        waitFor { column(main, "label", row.id) == null && !tiles.exists() }
        assertTrue(details.isFinishing)
    }

    /** The add-layer menu (manage layers' "more"): entries gated by a purchased flag stay gated in the free version. */
    @Test
    fun theAddLayerMenuKeepsTheOnlineLayerEntryGatedForTheFreeVersion() {
        val main = MainMap.open()
        MainMap.bindTaskService()
        main.openManageLayers()
        val list = follow(ManageLayersListFragmentActivity::class.java)
        shadowOf(list).clickMenuItem(2300) // more
        idle()
        val menu = list.supportFragmentManager.fragments.filterIsInstance<MenuDialogFragment>().single()
        clickable(findText(menu.requireView(), list.getString(StringRes.addTiledOnlineLayer))!!).performClick()
        idle()
        assertTrue(list.supportFragmentManager.fragments.any { it is UpgradeDialogFragment })
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    /** Add an online layer from a URL template: the test tile comes from the stand-in server, the layer is stored and drawn. */
    @Test
    fun anOnlineTileLayerIsTestedStoredAndShownOnTheMap() {
        MainMap.freshLayerDatabase()
        val main = MainMap.open()
        val base = TileServerStub.start() + "mine/"
        // the free version does not pass the wizard's licence check (flag 1): the tries begin behind it, on its own page
        val wizard = Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity::class.java).setup().get()
        assertTrue(wizard.isFinishing)
        val page = wizard.supportFragmentManager.findFragmentById(android.R.id.content) as OnlineLayerFragment
        val v = page.requireView()
        v.findViewById<EditText>(ResourceIds.et_base_url).setText(base)
        v.findViewById<EditText>(ResourceIds.et_url_suffix).setText(".png")
        v.findViewById<EditText>(ResourceIds.et_layer_name).setText("Stand-in tiles")
        v.findViewById<EditText>(ResourceIds.et_min_zoom).setText("0")
        v.findViewById<EditText>(ResourceIds.et_max_zoom).setText("6")
        val test = v.findViewById<View>(ResourceIds.bt_test)
        test.performClick()
        waitFor { test.isSelected }
        assertTrue(TileServerStub.requests.any { it.startsWith("/tiles/mine/") })
        test.performClick() // now it confirms
        SQLiteDatabase.openDatabase(main.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select label, burl, extra from layers where category='Tileserver'", null).use {
                assertTrue(it.moveToFirst())
                assertEquals("Stand-in tiles", it.getString(0))
                assertEquals(base, it.getString(1))
                assertEquals("osm", JSONObject(it.getString(2)).getString("urlScheme"))
            }
        }
        check(MainMap.resumedMapFetches(main, "/tiles/mine/")) { "the map asks for no tile of the new layer" }
    }

    /** The wizard's test tile for a layer limited to an area is the tile at the area's centre: its column from the longitude, its row from the latitude. */
    @Test
    fun theTestTileOfALayerWithAnAreaIsTheTileAtTheAreasCentre() {
        val base = TileServerStub.start() + "area/"
        val wizard = Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity::class.java).setup().get()
        val page = wizard.supportFragmentManager.findFragmentById(android.R.id.content) as OnlineLayerFragment
        page.onBoundingBoxSelected(BoundingBox(51.0, 9.0, 50.0, 8.0)) // as the box dialog returns it
        val v = page.requireView()
        v.findViewById<EditText>(ResourceIds.et_base_url).setText(base)
        v.findViewById<EditText>(ResourceIds.et_layer_name).setText("Area")
        v.findViewById<EditText>(ResourceIds.et_min_zoom).setText("0")
        v.findViewById<EditText>(ResourceIds.et_max_zoom).setText("12")
        v.findViewById<View>(ResourceIds.bt_test).performClick()
        waitFor { TileServerStub.requests.any { it.startsWith("/tiles/area/") } }
        val (z, x, y) = TileServerStub.requests.first { it.startsWith("/tiles/area/") }.removePrefix("/tiles/area/").split("/").map { it.toInt() }
        assertEquals(TileMath().lonToTileX(8.5, z, 256), x.toLong())
        assertEquals(TileMath().latToTileY(50.5, z, 256), y.toLong())
    }

    /** URL templates: z/x/y (a slash added to the base), z/y/x, Google's query and TMS's rows counted from the bottom. */
    @Test
    fun urlTemplatesExpandTheTileNumbers() {
        assertEquals("http://h/t/5/17/10.png", TileSourceFactory.createUrlProvider("osm", "http://h/t", ".png").buildTileUrl(17, 10, 5))
        assertEquals("http://h/t/5/10/17", TileSourceFactory.createUrlProvider("zyx", "http://h/t/").buildTileUrl(17, 10, 5))
        assertEquals("http://h/g?x=17&y=10&z=5", TileSourceFactory.createUrlProvider("google", "http://h/g?").buildTileUrl(17, 10, 5))
        assertEquals("http://h/t/2/1/3.png", TileSourceFactory.createUrlProvider("tms", "http://h/t/", ".png").buildTileUrl(1, 0, 2))
        assertEquals("http://h/t/2/1/0.png", TileSourceFactory.createUrlProvider("tms", "http://h/t/", ".png").buildTileUrl(1, 3, 2))
    }

    /** Bing's quadkey: one digit per level, highest first, x adding 1 and y adding 2. */
    @Test
    fun bingTilesAreAddressedByQuadkey() {
        assertEquals("http://h/q/213", TileSourceFactory.createUrlProvider("bing", "http://h/q/").buildTileUrl(3, 5, 3))
        assertEquals("http://h/q/0", TileSourceFactory.createUrlProvider("bing", "http://h/q/").buildTileUrl(0, 0, 1))
        assertEquals("http://h/q/3333", TileSourceFactory.createUrlProvider("bing", "http://h/q/").buildTileUrl(15, 15, 4))
    }

    /** The value of [name] in the layers.db row of [id]. */
    private fun column(ctx: Context, name: String, id: Long): String? =
        SQLiteDatabase.openDatabase(ctx.getDatabasePath("layers.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select $name from layers where _id=?", arrayOf(id.toString())).use { if (it.moveToFirst()) it.getString(0) else null }
        }

    /** Waits until the screen [cls] is started, and starts it. */
    private fun <T : Activity> follow(cls: Class<T>): T = opened(cls).get()

    /** The same, as a controller that can take the screen through pause, resume and destroy. */
    private fun <T : Activity> opened(cls: Class<T>) = Robolectric.buildActivity(cls, MainMap.startedIntent(cls)).setup()


    private fun clickable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }

    private fun <T : View> findIn(v: View, cls: Class<T>): T? =
        if (cls.isInstance(v)) cls.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findIn(g.getChildAt(it), cls) } }

    private fun findText(v: View, text: String): View? =
        if (v is TextView && v.text.toString() == text) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findText(g.getChildAt(it), text) } }

    /** Runs the main looper until [done] holds (background work posts back to it), at most 10 s. */
    private fun waitFor(done: () -> Boolean) =
        check(MainMap.idleUntil(200, 20, done)) { "timed out; toast: ${ShadowToast.getTextOfLatestToast()}" }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
}
