package com.miberen.mapapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase
import app.bulkdownload.RouteDatabase
import app.dialog2.ConfirmDialogFragment
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo2.GeoPoint
import geo2.RouteInfo
import geo2.RouteInstruction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import routenames.RouteNameRes
import java.io.File

/** The routes jobs (issue 9: list and details, calculation, navigation; issue 6: download along a route). */
@RunWith(RobolectricTestRunner::class)
class RoutesJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (and lets the worker threads run) until [done] holds. */
    private fun idleUntil(tries: Int = 100, done: () -> Boolean = { false }) {
        for (i in 0 until tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** A stored route through [points] named [name]; returns its id. */
    private fun storedRoute(name: String, vararg points: GeoPoint) =
        RouteDatabase.getOrCompute(app).insertRoute(RouteInfo(name), points.toList())

    /** The route list as the program opens it, with the route [label] checked (its action mode open). */
    private fun routeListWith(map: FragmentActivity, label: String): Pair<RouteListFragment, ActionMode> {
        val act = start(P2PRouteListFragmentActivity::class.java, Intent(map, P2PRouteListFragmentActivity::class.java))
        idleUntil(40)
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        val list = frag.listView
        val pos = (0 until list.count).first { (list.getItemAtPosition(it) as RouteInfo).label == label }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.getItemIdAtPosition(pos)); idleUntil(5)
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        return frag to mode
    }

    private fun firstCheckBox(v: View): CheckBox? = when (v) {
        is CheckBox -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstCheckBox(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aStoredRouteIsListedCopiedInReverseAndShownOnTheMap() {
        val map = MainMap.open()
        val id = storedRoute("Ridge walk", GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.01), GeoPoint(47.02, 11.03))
        val (frag, mode) = routeListWith(map, "Ridge walk")
        mode.menu.performIdentifierAction(7, 0); idleUntil(5) // copy: it asks, with a box for "reversed"
        val ask = frag.parentFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single()
        firstCheckBox(ask.dialog!!.window!!.decorView)!!.isChecked = true
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val db = RouteDatabase.getOrCompute(app)
        idleUntil { db.queryRoutes(null, null, null, null).any { it.id > id } }
        val copy = db.queryRoutes(null, null, null, null).single { it.id > id }
        assertTrue(copy.label, copy.label.startsWith("Ridge walk ("))
        assertEquals(listOf(47.02, 47.01, 47.0), db.getRoutePoints(copy.id)!!.map { it.latitude })
        // the copy shown on the map
        val (_, mode2) = routeListWith(map, copy.label)
        mode2.menu.performIdentifierAction(1, 0); idleUntil(5)
        val show = shadowOf(app).nextStartedActivity
        assertEquals("com.miberen.view.route", show.getStringExtra("com.miberen.view.what"))
        assertEquals(listOf(copy.id), show.getLongArrayExtra("routeIds")!!.toList())
    }

    @Test
    fun aRouteIsCalculatedBetweenTwoWaypointsThroughTheRoutingServerAndSaved() {
        System.setProperty("mapapp.routing.url", RoutingServerStub.start())
        val map = MainMap.open()
        val from = GeoPoint(RoutingServerStub.lat(0), RoutingServerStub.lon(0)).apply { putExtra("name", "Station") }
        val to = GeoPoint(RoutingServerStub.lat(35), RoutingServerStub.lon(35)).apply { putExtra("name", "Castle") }
        // as the waypoint list's "calculate route" starts it with the two checked waypoints
        val act = start(CalcRouteFragmentActivity::class.java,
            Intent(map, CalcRouteFragmentActivity::class.java).putExtra("start.gp", from).putExtra("end.gp", to))
        idleUntil { act.isDirty }
        assertTrue(RoutingServerStub.requests.last(), RoutingServerStub.requests.last().contains("profile=car"))
        shadowOf(act).clickMenuItem(1609) // the screen's confirm action saves the route
        idleUntil { act.isFinishing }
        val id = shadowOf(act).resultIntent.getLongExtra("_id", -1)
        val db = RouteDatabase.getOrCompute(app)
        assertEquals(app.getString(RouteNameRes.route_from_to, "Station", "Castle"), db.getRoute(id)!!.label)
        val contour = db.getContour(id)!!
        assertEquals(RoutingServerStub.lat(35), contour.last().latitude, 1e-9)
        assertTrue(db.getRoute(id)!!.totalDistance > 4900)
        assertEquals(RouteInstruction.TurnType.Finish, db.getInstructions(id)!!.last().turn)
    }

    @Test
    fun theTilesAlongARouteAreDownloadedAndTheDownloadRecorded() {
        val map = MainMap.open()
        val service = Robolectric.buildService(LongRunningTaskService::class.java).create().get()
        val bind = Intent(app, LongRunningTaskService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, LongRunningTaskService::class.java), service.onBind(bind))
        val tiles = TileServerStub.start()
        val layers = LayerDatabase.getInstance(app)
        val layer = layers.loadLayer(app, layers.insertTileServerLayer(app, CustomTileCacheInfo().apply {
            initialize(app, CustomTileCacheInfo.TileCacheConfig("rt", tiles, null, "Route tiles", "Route tiles", ".png", null, 0, 18, 256, true, false), null)
        }, true, false, null)!!.id)!!
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layer.layerId).putInt("map.zoom", 3).commit()
        val id = storedRoute("Pass road", GeoPoint(47.0, 11.0), GeoPoint(47.2, 11.4))
        val (frag, _) = routeListWith(map, "Pass road")
        // the route list's download dialog for the route (type 1)
        val dlg = BulkDownloadDialogFragment().apply { arguments = android.os.Bundle().apply { putInt("type", 1); putLong("trackOrRouteId", id) } }
        dlg.show(frag.parentFragmentManager, "dialog")
        val ok = { (dlg.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE) }
        idleUntil { dlg.dialog != null && ok().isEnabled }
        ok().performClick()
        val store = BulkDownloadStore.getInstance(app)
        val row = { store.queryAll(null, null)!!.singleOrNull { it.type == "route_min" && it.itemId == id } }
        idleUntil(400) { row() != null }
        assertEquals("Pass road", row()!!.name)
        assertEquals(0, row()!!.fromZoom)
        assertEquals(3, row()!!.toZoom)
        val files = File(row()!!.cachePath!!).walkTopDown().filter { it.isFile }.toList()
        assertTrue(files.toString(), files.size.toLong() == row()!!.filesOverall && files.isNotEmpty())
    }
}
