package com.miberen.mapapp

import app.bulkdownload.ShapeStore
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.preference.PreferenceManager
import app.bulkdownload.BulkDownloadStore
import app.map.actionmode.TrimBBoxActionMode
import app.bulkdownload.MeasurementStore
import app.bulkdownload.RouteDatabase
import app.bulkdownload.WaypointStore
import android.view.View
import org.robolectric.Robolectric
import app.waypoint.MarkerInfoFragment
import android.widget.ExpandableListView
import android.widget.SeekBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.bulkdownload.LayerDatabase
import app.dialog2.ExpandableListViewDialogFragment
import com.miberen.mapapp.view.WideSeekbar
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private fun idleUntil(done: () -> Boolean) = MainMap.idleUntil(100, 100, done)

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
        assertTrue(act.setTiledOverlay(info, 0))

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

    /** Legend drawer: while it is closed the legend no longer listens to the waypoint, track and route stores, however often it was opened. */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun theClosedLegendDrawerNoLongerListensToTheStores() {
        val act = MainMap.open()
        val drawers = act.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        repeat(2) {
            drawers.openDrawer(GravityCompat.START, false)
            drawers.closeDrawer(GravityCompat.START, false)
        }
        val legend = act.getMapLegendFragment()
        assertFalse(act.getWaypointManager().removeListener(legend))
        assertFalse(act.getTrackDatabase().removeListener(legend))
        assertFalse(act.getRouteStoreOf().removeListener(legend))
    }

    /** On a phone the legend drawer lists nothing (MapLegendFragment lists on large screens): an edge swipe leaves it closed. */
    @Test
    fun onAPhoneAnEdgeSwipeLeavesTheLegendDrawerClosed() {
        val act = MainMap.open()
        val drawers = act.findViewById<DrawerLayout>(R.id.drawerLayout)!!
        val y = drawers.height / 2f
        val t = SystemClock.uptimeMillis()
        drawers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, y, 0))
        for (i in 1..10) drawers.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, MotionEvent.ACTION_MOVE, 2f + i * 30f, y, 0))
        drawers.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 302f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS)
        assertFalse(drawers.isDrawerVisible(GravityCompat.START))
    }

    /** Presses the map view at its centre (moved by [dx], [dy]) for [holdMs] (a long press when long enough). */
    private fun pressMap(act: MainMapActivity, holdMs: Long, dx: Float = 0f, dy: Float = 0f) {
        val mv = act.getMapView()
        val x = mv.width / 2f + dx
        val y = mv.height / 2f + dy
        val t = SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(holdMs, TimeUnit.MILLISECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Long press on the map (markers on long click switched on): the point sheet opens for the pressed point. */
    @Test
    fun longPressOpensPointSheet() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        val act = MainMap.open()
        pressMap(act, 1000)
        val sheet = act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")
        assertTrue(sheet is MarkerInfoFragment)
        val center = act.getMapView().getMapCenter()
        val coords = CoordFormatFactory.fromPreferences(app).formatObjectWithType(app, center, " ")
        assertEquals(coords, MainMap.shown(sheet!!.requireView().findViewById<android.widget.TextView>(ResourceIds.tvCoords)).text.toString())
        val name = MainMap.shown(sheet.requireView().findViewById<android.widget.TextView>(ResourceIds.tvName))
        assertEquals(coords, name.text.toString())
        // the sheet peeks up from the bottom with the point's name on the screen
        idleUntil { name.getGlobalVisibleRect(android.graphics.Rect()) }
        assertTrue(name.getGlobalVisibleRect(android.graphics.Rect()))
        act.onBackPressed() // back closes the sheet, not the map
        assertTrue(!act.isFinishing)
    }

    /** A long press away from the centre: the sheet is for the point pressed (the map centres on it, and the lift of
     *  the press taps nothing on the moved map). */
    @Test
    fun longPressAwayFromTheCentreOpensTheSheetOfThePointPressed() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        val act = MainMap.open()
        val mv = act.getMapView()
        val pressed = mv.screenToLatLon(mv.width / 2f + 60f, mv.height / 2f - 40f, null)!!
        pressMap(act, 1000, 60f, -40f)
        val sheet = act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as MarkerInfoFragment
        val coords = sheet.requireView().findViewById<android.widget.TextView>(ResourceIds.tvCoords)
        assertEquals(CoordFormatFactory.fromPreferences(app).formatObjectWithType(app, pressed, " "), coords.text.toString())
        assertTrue(coords.isShown && coords.width > 0)
        assertEquals(pressed.latitude, mv.getMapCenter().latitude, 1e-6)
    }

    /** Add-waypoint mode: its save button opens the waypoint editor, whose OK stores the waypoint at the map centre. */
    @Test
    fun waypointModeStoresWaypoint() {
        val act = MainMap.open()
        val store = WaypointStore.getInstance(app)
        val before = store.countAll()
        act.mapController.startAddWaypoints()
        shadowOf(Looper.getMainLooper()).idle()
        val root = act.getRootView()
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<FloatingActionButton>().last().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first()
        (dlg.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { store.countAll() == before + 1 }
        assertEquals(before + 1, store.countAll())
    }

    /** A map mode closed by its done button: the toolbar and its menu are back, and its overflow stays closed. */
    @Test
    fun aMapModeClosedGivesTheToolbarBackWithItsOverflowClosed() {
        val act = MainMap.open()
        act.mapController.startAddWaypoints()
        shadowOf(Looper.getMainLooper()).idle()
        // the mode's bar stands in the toolbar's place, not above it
        assertFalse(act.findViewById<android.view.View>(R.id.toolbar).isShown)
        act.findViewById<android.view.View>(androidx.appcompat.R.id.action_mode_close_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val bar = act.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertTrue(bar.isShown && bar.height > 0 && bar.menu.size() > 0)
        assertFalse(bar.isOverflowMenuShowing)
    }

    /** Two long presses on the map in the running mode, then the mode's save item and OK in the name dialog. */
    private fun drawTwoPointsAndSave(act: MainMapActivity, saveItem: Int) {
        pressMap(act, 1000, -100f)
        pressMap(act, 1000, 100f)
        MainMap.chooseModeItem(act, saveItem)
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first()
        (dlg.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Measure tool: two long presses make a path; saved under a name, it is a stored measurement of that length. */
    @Test
    fun measuredPathIsStored() {
        val act = MainMap.open()
        val store = MeasurementStore.getInstance(app)
        val before = store.countMeasurements()
        act.mapController.startMeasureMode()
        drawTwoPointsAndSave(act, 5)
        idleUntil { store.countMeasurements() == before + 1 }
        val m = store.queryMeasurements().maxBy { it.id }
        assertEquals(2, m.polygon.size)
        // opened again from the stored measurements: a map with the measure mode and its two points
        val shown = android.content.Intent(app, MainMapActivity::class.java).putExtra("com.miberen.view.what", "measurement")
            .putExtra(StoredMeasurementsFragment.EXTRAS_KEY_MEASURE_INFO_ID, m.id)
        val again = org.robolectric.Robolectric.buildActivity(MainMapActivity::class.java, shown).setup().get()
        idleUntil { (again.overlayManager.getOverlay(26) as MeasureOverlay).points.size == 2 }
        assertEquals(2, (again.overlayManager.getOverlay(26) as MeasureOverlay).points.size)
    }

    /** Measure tool: a stored area opened on the map while it spans two UTM zones (the mode then has no fine-positioning
     *  bar with its path/area choice) is shown as an area. */
    @Test
    fun aStoredAreaOpensOnAMapThatSpansTwoGridZones() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.lat", 48_000_000).putInt("map.lon", 12_000_000).putInt("map.zoom", 5).commit()
        val map = MainMap.open()
        MainMap.shown(map.getMapView() as View) // laid out, from zone 32 to zone 33 and beyond
        val corners = arrayListOf<geo2.GeoPoint2>(geo2.GeoPoint(48.0, 11.0), geo2.GeoPoint(48.1, 11.2), geo2.GeoPoint(48.2, 11.0))
        val id = MeasurementStore.getInstance(app).insertMeasurement(geo2.ShapeItem(-1, "Field", null, 0, geo2.ShapeItem.ShapeKind.AREA.value, 48.1, 11.1, 5, corners))
        // the stored measurements' "open" (StoredMeasurementsFragment.openMeasurement) hands it to the running map
        val shown = android.content.Intent(app, MainMapActivity::class.java).putExtra("com.miberen.view.what", "measurement")
            .putExtra(StoredMeasurementsFragment.EXTRAS_KEY_MEASURE_INFO_ID, id)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(map, shown)
        val measure = map.overlayManager.getOverlay(26) as MeasureOverlay
        // the map centred on the stored area's centre, once its points and type are in place
        val centre = { map.getMapView().resolveMapCenter(geo2.GeoPoint()) }
        idleUntil { measure.points.size == 3 && Math.abs(centre().longitude - 11.1) < 0.01 }
        assertEquals(geo2.ShapeItem.ShapeKind.AREA, measure.type)
        assertEquals(48.1, centre().latitude, 0.01)
        assertEquals(11.1, centre().longitude, 0.01)
    }

    /** Download box: the box on the map, then its zoom step, starts the bulk download of that box and zoom range. */
    @Test
    fun downloadBoxStartsBulkDownload() {
        val act = MainMap.open()
        act.mapController.startTrimBbox()
        shadowOf(Looper.getMainLooper()).idle()
        // no frames are drawn here: the map (with the box) is drawn once, as the screen would
        val mv = act.getMapView()
        mv.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(mv.width, mv.height, android.graphics.Bitmap.Config.ARGB_8888)))
        MainMap.chooseModeItem(act, TrimBBoxActionMode.ACTION_ID_RESET)
        MainMap.chooseModeItem(act, TrimBBoxActionMode.ACTION_ID_CONFIRM)
        val zoomStep = shadowOf(act).nextStartedActivity
        assertEquals(CacheMapSpecifyZoomActivity::class.java.name, zoomStep.component!!.className)
        val zoomAct = Robolectric.buildActivity(CacheMapSpecifyZoomActivity::class.java, zoomStep).setup().get()
        zoomAct.findViewById<View>(R.id.bt_start_download).performClick()
        val start = shadowOf(zoomAct).nextStartedActivity
        assertEquals(BulkDownloadProgressFragmentActivity::class.java.name, start.component!!.className)
        val dl = start.getParcelableExtra<BulkDownloadStore.BulkDownload>("toStart_blDlInfo")!!
        assertEquals(act.getMapView().zoomLevel, dl.fromZoom)
        assertEquals(dl.fromZoom + 2, dl.toZoom)
        assertEquals(zoomStep.getStringExtra("bboxString"), dl.bbox!!.serialize())
    }

    /** Route drawing: two long presses make a route; saved under a name, it is a row of the route database. */
    @Test
    fun drawnRouteIsStored() {
        val act = MainMap.open()
        val db = RouteDatabase.getInstance(app)
        val before = db.countRoutes()
        act.mapController.startRouteTracking()
        drawTwoPointsAndSave(act, android.view.Menu.FIRST)
        idleUntil { db.countRoutes() == before + 1 }
        assertEquals(before + 1, db.countRoutes())
    }

    /** Measure tool: the unit chosen in its unit dialog (the mode's menu) is the unit the measured length shows in. */
    @Test
    fun theUnitChosenInTheMeasureModesDialogShowsTheLength() {
        val act = MainMap.open()
        MainMap.pickMenu(act, R.string.measure)
        pressMap(act, 1000, -100f)
        pressMap(act, 1000, 100f)
        MainMap.chooseModeItem(act, 3)
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<ExpandableListViewDialogFragment>().single()
        fun lists(v: View): List<ExpandableListView> = (v as? ExpandableListView)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: emptyList()
        val list = lists(dlg.dialog!!.window!!.decorView).single()
        list.expandGroup(2) // imperial: mi, ft, yd
        val feet = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1))
        list.performItemClick(list.adapter.getView(feet, null, list), feet, list.adapter.getItemId(feet))
        shadowOf(Looper.getMainLooper()).idle()
        val length = act.window.decorView.findViewById<android.widget.TextView>(ResourceIds.resId2131297456) // the mode's length
        assertTrue(length.isShown && length.width > 0)
        assertTrue(length.text.toString(), length.text.endsWith(" ft"))
    }

    /** Measure tool near the ground (the view within one grid zone): its Area radio turns the path into an area, whose
     *  size the mode shows; the Path and Area radios are one choice. */
    @Test
    fun theMeasureModesAreaRadioMeasuresTheArea() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.lat", 47_269_200).putInt("map.lon", 11_404_100).putInt("map.zoom", 12).commit()
        val act = MainMap.open()
        MainMap.pickMenu(act, R.string.measure)
        pressMap(act, 1000, -100f)
        pressMap(act, 1000, 100f)
        pressMap(act, 1000, 0f, 100f)
        val path = MainMap.shown(act.findViewById<android.widget.RadioButton>(ResourceIds.resId2131296472))
        val area = MainMap.shown(act.findViewById<android.widget.RadioButton>(ResourceIds.resId2131296471))
        assertEquals(act.getString(R.string.area), area.text.toString())
        area.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(area.isChecked && !path.isChecked)
        val size = MainMap.shown(act.window.decorView.findViewById<android.widget.TextView>(ResourceIds.resId2131297361))
        assertTrue(size.text.toString(), size.text.endsWith(" km²"))
    }

    /** Measure tool: a measured path saved as a shape is a drawing object of the shape list. */
    @Test
    fun measuredPathIsSavedAsAShape() {
        val act = MainMap.open()
        val shapes = ShapeStore.getInstance(app)
        val before = shapes.queryShapes(null, null).map { it.id }
        act.mapController.startMeasureMode()
        pressMap(act, 1000, -100f)
        pressMap(act, 1000, 100f)
        MainMap.chooseModeItem(act, 10)
        assertEquals(com.miberen.mapapp.shapes.ShapeListFragmentActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        val saved = shapes.queryShapes(null, null).single { it.id !in before }
        assertEquals(act.getString(StringRes.R2), saved.label)
    }
}
