/*
 * Drives the app's route features end to end under Robolectric: the route lists and their action
 * modes, editing on the map, calculation through a routing server, bulk tile download along a
 * route, and tracking and guided navigation through the tracking service. It also checks the rules
 * these rest on directly: cumulative distances, snapping to the closest point, the off-route
 * decision, turn names and tile walking. Most tests store a route in RouteDatabase first, open the
 * screen that uses it, and then poll with idleUntil until worker threads have written their
 * result, because database writes and downloads finish off the main looper. The route list helper
 * finds a row by label and leaves its action mode open, so menu items can be invoked by id.
 * Routing and tile tests point the app at local server objects before the map or dialog that uses
 * them is created.
 */
package com.miberen.mapapp

import app.geo.TileEnumerator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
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
import app.navigation.ClosestPointFinder
import app.navigation.NavigableRoute
import app.navigation.NavigationEngine
import app.navigation.NavigationState
import app.navigation.NavigationStatus
import app.route.RouteProviderFinder
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo2.GeoPoint
import geo2.RouteInfo
import geo2.RouteInstruction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import routing.RouteType
import java.io.File

/** The routes jobs: list and details, calculation, navigation, download along a route. */
@RunWith(RobolectricTestRunner::class)
class RoutesJobsTest {

    /**
     * A getter rather than a stored value, so every use reads the application that Robolectric
     * created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (and lets the worker threads run) until [done] holds. */
    private fun idleUntil(tries: Int = 100, done: () -> Boolean = { false }) = MainMap.idleUntil(tries, done = done)

    /**
     * setup() takes the activity through create, start, post-create, resume and the first layout,
     * so its views exist and the fragments are attached before the test uses them.
     */
    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** A stored route through [points] named [name]; returns its id. */
    private fun storedRoute(name: String, vararg points: GeoPoint) =
        RouteDatabase.getOrCompute(app).insertRoute(RouteInfo(name), points.toList())

    /** The route list as the program opens it, with the route [label] checked (its action mode open). */
    private fun routeListWith(map: FragmentActivity, label: String): Pair<RouteListFragment, ActionMode> {
        // The list is started as its own activity from the map's context, so the fragment sits in
        // that activity under the tag read below.
        val act = start(P2PRouteListFragmentActivity::class.java, Intent(map, P2PRouteListFragmentActivity::class.java))
        idleUntil(40)
        // The tag "frg" is how the list activity registers its fragment; the cast fails loudly if
        // another fragment type sits there.
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        val list = MainMap.shown(frag.listView)
        // first() throws if no row carries the label, so a route that was never stored fails here
        // instead of as a later missing dialog.
        val pos = (0 until list.count).first { (list.getItemAtPosition(it) as RouteInfo).label == label }
        // Clicking through the list with the adapter's own row view is what checks the row and
        // opens the multi-select action mode.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.getItemIdAtPosition(pos)); idleUntil(5)
        // actionMode is private to MultiSelectListFragment, so it is read by reflection; the cast
        // to non-null ActionMode fails if the click did not open the mode.
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        return frag to mode
    }

    /**
     * Depth-first search of the view tree that returns the first CheckBox met, or null if none is
     * found under the view.
     */
    private fun firstCheckBox(v: View): CheckBox? = when (v) {
        is CheckBox -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstCheckBox(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Copies a route with the "reversed" box checked, then shows the copy on the map.
     */
    @Test
    fun aStoredRouteIsListedCopiedInReverseAndShownOnTheMap() {
        val map = MainMap.open()
        val id = storedRoute("Ridge walk", GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.01), GeoPoint(47.02, 11.03))
        val (frag, mode) = routeListWith(map, "Ridge walk")
        // The check box is the one control in the dialog, so the first found in its decor view is
        // taken as "reversed".
        mode.menu.performIdentifierAction(7, 0); idleUntil(5) // copy: it asks, with a box for "reversed"
        val ask = frag.parentFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().single()
        firstCheckBox(ask.dialog!!.window!!.decorView)!!.isChecked = true
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val db = RouteDatabase.getOrCompute(app)
        // Rows are inserted with growing ids, so any row whose id is greater than the original's
        // must be the copy; the loop waits for it because the copy is written off the main thread.
        idleUntil { db.queryRoutes(null, null, null, null).any { it.id > id } }
        val copy = db.queryRoutes(null, null, null, null).single { it.id > id }
        assertTrue(copy.label, copy.label.startsWith("Ridge walk ("))
        // Reversal is checked on the latitudes alone: the original ran 47.0, 47.01, 47.02, so the
        // copy must run 47.02, 47.01, 47.0.
        assertEquals(listOf(47.02, 47.01, 47.0), db.getRoutePoints(copy.id)!!.map { it.latitude })
        // the copy shown on the map
        val (_, mode2) = routeListWith(map, copy.label)
        // A fresh list is opened for the copy, and its "show on map" item is expected to start the
        // map with that single route id, read here from the last started intent.
        mode2.menu.performIdentifierAction(1, 0); idleUntil(5)
        val show = shadowOf(app).nextStartedActivity
        assertEquals("com.miberen.view.route", show.getStringExtra("com.miberen.view.what"))
        assertEquals(listOf(copy.id), show.getLongArrayExtra("routeIds")!!.toList())
    }

    /**
     * Collects every EditText under the view in depth-first order, so the first is the name field
     * and the second the description in the rename dialog.
     */
    private fun editTexts(v: View): List<android.widget.EditText> = when (v) {
        is android.widget.EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Renames one stored route and deletes another, both through the list's action mode.
     */
    @Test
    fun aRouteIsRenamedAndAnotherDeletedFromTheList() {
        val map = MainMap.open()
        val db = RouteDatabase.getOrCompute(app)
        val kept = storedRoute("Old path", GeoPoint(47.3, 11.3), GeoPoint(47.31, 11.31))
        val (frag, mode) = routeListWith(map, "Old path")
        mode.menu.performIdentifierAction(201, 0); idleUntil(5) // rename: the route's name and description
        val edit = frag.parentFragmentManager.fragments.filterIsInstance<app.dialog2.EnterMultiTextDialogFragment>().single()
        // The rename dialog's fields are filled directly and then confirmed with its positive
        // button, as a user tapping OK would.
        editTexts(edit.dialog!!.window!!.decorView).let { it[0].setText("Valley path"); it[1].setText("by the river") }
        (edit.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polling on the label alone is enough to know the update has landed, since name and
        // description are written in the same update.
        idleUntil { db.getRoute(kept)!!.label == "Valley path" }
        assertEquals("by the river", db.getRoute(kept)!!.summary)
        // The second route is stored only after the rename is done, so the new list opened for it
        // shows both routes.
        val gone = storedRoute("Detour", GeoPoint(47.4, 11.4), GeoPoint(47.41, 11.41))
        val (frag2, mode2) = routeListWith(map, "Detour")
        mode2.menu.performIdentifierAction(200, 0); idleUntil(5) // delete: it asks first
        val ask = frag2.parentFragmentManager.fragments.filterIsInstance<app.dialog2.AlertDialogFragment>().single()
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { db.getRoute(gone) == null && SelectionHolder.removedIds?.contains(gone) == true } // the id is recorded after the row goes
        assertEquals(null, db.getRoute(gone))
        assertTrue(SelectionHolder.removedIds!!.contains(gone))
    }

    /**
     * Opens a stored route for editing from the newer, RecyclerView-based route list.
     */
    @Test
    fun theNewerRouteListOpensAStoredRouteForEditingOnTheMap() {
        val map = MainMap.open()
        val id = storedRoute("Summit ridge", GeoPoint(47.6, 11.6), GeoPoint(47.61, 11.62))
        // the route list as the import screen opens it after routes were imported
        val cls = MapAppSpecificsProvider.getSpecifics(map).getRouteListActivityClass(map)
        val list = Robolectric.buildActivity(cls as Class<com.miberen.mapapp.lists.RouteListActivity>, Intent(map, cls)).setup().visible().get()
        val rv = list.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)
        // Looks only at rows that are currently attached to the RecyclerView, so it is
        // re-evaluated until the adapter has bound the route's row.
        val row = { (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<android.widget.TextView>(ViewIds.name).text == "Summit ridge" } }
        idleUntil { row() != null }
        row()!!.performLongClick()
        // A lambda so that each call reads the private field again; the action mode is set only
        // after the long click has been handled.
        val mode = { com.miberen.mapapp.lists.ItemListActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as ActionMode? }
        idleUntil { mode() != null }
        // Item 202 is expected to start an activity whose "view.what" extra asks for editing the
        // route, carrying just this route's id.
        mode()!!.menu.performIdentifierAction(202, 0); idleUntil(5) // edit
        val edit = shadowOf(app).nextStartedActivity
        assertEquals("com.miberen.edit.route", edit.getStringExtra("com.miberen.view.what"))
        assertEquals(listOf(id), edit.getLongArrayExtra("routeIds")!!.toList())
    }

    /** The map as the route lists' edit sends it a stored route (com.miberen.edit.route): in the route edit mode. */
    private fun editOnMap(id: Long): MainMapActivity {
        // Opening the map first makes the edit intent, sent with FLAG_ACTIVITY_SINGLE_TOP, reach a
        // map that already exists, as it does when the route list sends it.
        MainMap.open()
        val edit = Intent(app, MainMapActivity::class.java).setAction(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("com.miberen.view.what", "com.miberen.edit.route").putExtra("routeIds", longArrayOf(id))
        return start(MainMapActivity::class.java, edit).also { idleUntil(5) }
    }

    /** Edit on the map: the stored route opens in the edit mode; a tapped point deleted, leaving the mode saves it (updateRoute). */
    @Test
    fun aStoredRouteOpensInTheEditModeAndAPointDeletedThereIsSaved() {
        // Three points so that deleting the middle one leaves a route that can be checked as
        // exactly the first and last points.
        val pts = listOf(GeoPoint(47.26, 11.39), GeoPoint(47.266, 11.40), GeoPoint(47.27, 11.41))
        val id = storedRoute("Hut path", *pts.toTypedArray())
        val map = editOnMap(id)
        assertTrue(map.mapController.isRouteActive())
        // The edit overlay must hold the stored points unchanged and in order before anything is
        // edited.
        assertEquals(pts, (map.overlayManager.getOverlay(9) as RouteEditOverlay).getPoints())
        // a tap on the middle point selects it; the mode's delete takes it out
        val mv = map.getMapView()
        // The middle point is projected to screen pixels so that a down and up at the same place
        // there, 50 ms apart, reads as a tap on it.
        val at = mv.projectLatLon(pts[1].latitude, pts[1].longitude, geo2.FloatPoint(0f, 0f), false)!!
        val t = android.os.SystemClock.uptimeMillis()
        mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at.x, at.y, 0))
        MainMap.idleUntil(10, 100)
        MainMap.chooseModeItem(map, android.view.Menu.FIRST + 1)
        map.onBackPressed(); idleUntil(5) // leaving the mode saves the changed route (its name dialog)
        // Leaving the mode shows a dialog for the route's name; confirming it with the positive
        // button is what writes the change.
        val dlg = map.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().first()
        (dlg.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val db = RouteDatabase.getOrCompute(app)
        // The save runs off the main thread, so the test waits until the stored route has dropped
        // to two points.
        idleUntil { db.getRoutePoints(id)!!.size == 2 }
        assertEquals(listOf(pts[0], pts[2]), db.getRoutePoints(id))
    }

    /** The edit mode's tween points: the web API (stand-in) gives the route's points every 10 m, shown on the map. */
    @Test
    fun theEditModesTweenPointsComeFromTheWebApiEveryTenMetres() {
        // Two legs of about 126 m and 56 m: 0.0015 degrees of longitude at about 47.26 N is
        // roughly 113 m, and 0.0005 degrees of latitude is about 56 m.
        val pts = listOf(GeoPoint(47.26, 11.39), GeoPoint(47.2605, 11.3915), GeoPoint(47.261, 11.3915))
        val map = editOnMap(storedRoute("Short cut", *pts.toTypedArray()))
        MainMap.chooseModeItem(map, 9) // tween points
        // The tween points are taken from the first RouteOverlay on the map view whose points are
        // set; null until the web request has been answered.
        val shown = { map.getMapView().mapOverlays.filterIsInstance<app.overlay.RouteOverlay>().firstNotNullOfOrNull { it.points } }
        idleUntil { shown() != null }
        val tween = shown()!!
        // The request log must show a call to the path-interpolation endpoint, so the points
        // really came from the web API.
        assertTrue(WebApiStub.requests.any { it.endsWith("json/InterpolatePath") })
        assertEquals(pts.first(), GeoPoint(tween.first().latitude, tween.first().longitude))
        assertEquals(pts.last(), GeoPoint(tween.last().latitude, tween.last().longitude))
        val steps = tween.zipWithNext { a, b -> FloatArray(1).also { Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, it) }[0] }
        // the route's ~180 m in steps of 10 m (the last of each segment shorter), to the 1e-5 degrees the path is coded in
        assertTrue(steps.toString(), steps.all { it <= 11f } && steps.count { it > 9f } >= steps.size - 2)
        // About 180 m at 10 m steps should give some 19 points, so more than 15 shows that the
        // path was actually filled in.
        assertTrue(tween.size > 15)
    }

    /**
     * Moves a route into a folder and checks the parent id stored for it.
     */
    @Test
    fun aRouteMovedIntoAFolderIsStoredUnderIt() {
        val map = MainMap.open()
        val db = RouteDatabase.getOrCompute(app)
        // createRoute returns the new entry's id, which serves as the folder id that routes are
        // moved under.
        val folder = db.createRoute(app, "Tours")
        val id = storedRoute("Lake loop", GeoPoint(47.1, 11.1), GeoPoint(47.11, 11.12))
        val (frag, _) = routeListWith(map, "Lake loop")
        // The list's folder callback is called directly, skipping the folder picker dialog that
        // would normally supply it.
        frag.onFolderConfirmed(folder) // the folder picked in the list's "move to folder" dialog
        idleUntil(5)
        assertEquals(folder, db.getRoute(id)!!.parentId)
    }

    /**
     * Calculates a route between two named waypoints through the routing server, then saves it.
     */
    @Test
    fun aRouteIsCalculatedBetweenTwoWaypointsThroughTheRoutingServerAndSaved() {
        // The routing URL is set as a system property before the map opens, so it is in place
        // before any route is requested.
        System.setProperty("mapapp.routing.url", RoutingServerStub.start())
        val map = MainMap.open()
        // The "name" extras on the two points are what the saved route's label is built from, as
        // the assertion below shows.
        val from = GeoPoint(RoutingServerStub.lat(0), RoutingServerStub.lon(0)).apply { putExtra("name", "Station") }
        val to = GeoPoint(RoutingServerStub.lat(35), RoutingServerStub.lon(35)).apply { putExtra("name", "Castle") }
        // as the waypoint list's "calculate route" starts it with the two checked waypoints
        val act = start(CalcRouteFragmentActivity::class.java,
            Intent(map, CalcRouteFragmentActivity::class.java).putExtra("start.gp", from).putExtra("end.gp", to))
        // isDirty turns true once a calculated route is shown on the screen, which is why the test
        // waits on it.
        idleUntil { act.isDirty }
        // No profile is given in the intent, so the request's profile=car comes from the screen's
        // default route type.
        assertTrue(RoutingServerStub.requests.last(), RoutingServerStub.requests.last().contains("profile=car"))
        assertTrue(MainMap.shown(act.findViewById<android.widget.TextView>(R.id.route_length)).text.isNotEmpty()) // the length of the shown route
        MainMap.shown(act.findViewById<View>(R.id.route_start)); MainMap.shown(act.findViewById<View>(R.id.map_route_types_list_cont))
        // the sheet's sections that this screen does not fill are not shown
        assertTrue(listOf(R.id.profile, R.id.frag_surface_type, R.id.frag_road_class_distr, R.id.instructions).none { act.findViewById<View>(it).isShown })
        // Menu item 1609 is the confirm action; the activity is expected to finish and hand back
        // the stored route's id as "_id".
        shadowOf(act).clickMenuItem(1609) // the screen's confirm action saves the route
        idleUntil { act.isFinishing }
        val id = shadowOf(act).resultIntent.getLongExtra("_id", -1)
        val db = RouteDatabase.getOrCompute(app)
        assertEquals("Route from Station to Castle", db.getRoute(id)!!.label)
        val contour = db.getContour(id)!!
        // The stored contour must end at the server's point 35, the destination, within 1e-9
        // degrees.
        assertEquals(RoutingServerStub.lat(35), contour.last().latitude, 1e-9)
        assertTrue(db.getRoute(id)!!.totalDistance > 4900)
        assertEquals(RouteInstruction.TurnType.Finish, db.getInstructions(id)!!.last().turn)
    }

    /**
     * Downloads the tiles along a route into a tile layer's cache and checks the download record.
     */
    @Test
    fun theTilesAlongARouteAreDownloadedAndTheDownloadRecorded() {
        val map = MainMap.open()
        // Binds the task service, which the bulk download is expected to run on.
        MainMap.bindTaskService()
        val tileUrl = TileServerStub.start()
        val layers = LayerDatabase.getInstance(app)
        // A tile-server layer for zooms 0 to 18 with 256-pixel PNG tiles, pointed at the local
        // tile server.
        val layer = layers.loadLayer(app, layers.insertTileServerLayer(app, CustomTileCacheInfo().apply {
            initialize(app, CustomTileCacheInfo.TileCacheConfig("osm", tileUrl, null, "Route tiles", "Route tiles", ".png", null, 0, 18, 256, true, false), null)
        }, true, false, null)!!.id)!!
        // The layer id and zoom 3 are committed synchronously so that the dialog reads them when
        // it opens; the download then spans zooms 0 to 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layer.layerId).putInt("map.zoom", 3).commit()
        val id = storedRoute("Pass road", GeoPoint(47.0, 11.0), GeoPoint(47.2, 11.4))
        val (frag, _) = routeListWith(map, "Pass road")
        // the route list's download dialog for the route (type 1)
        val dlg = BulkDownloadDialogFragment().apply { arguments = android.os.Bundle().apply { putInt("type", 1); putLong("trackOrRouteId", id) } }
        dlg.show(frag.parentFragmentManager, "dialog")
        val ok = { (dlg.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE) }
        // The positive button is enabled only once the dialog has finished preparing, so the test
        // waits for that before clicking.
        idleUntil { dlg.dialog != null && ok().isEnabled }
        ok().performClick()
        val store = BulkDownloadStore.getInstance(app)
        val row = { store.queryAll(null, null)!!.singleOrNull { it.type == "route_min" && it.itemId == id } }
        // Up to 400 rounds, because the download has to fetch every tile before the row appears
        // with its totals.
        idleUntil(400) { row() != null }
        assertEquals("Pass road", row()!!.name)
        assertEquals(0, row()!!.fromZoom)
        assertEquals(3, row()!!.toZoom)
        // one tile per zoom along the road, fetched from the tile server into the layer's cache
        val tiles = File(row()!!.cachePath!!).walkTopDown().filter { it.name.endsWith(".png") }.map { it.relativeTo(File(row()!!.cachePath!!)).path }.toSet()
        // These follow the standard web map tile scheme: at zoom 3 there are 8 columns, and
        // longitude 11 gives x = floor(191 / 360 * 8) = 4; latitude 47 gives y = 2, so 47.0–47.2 N
        // by 11.0–11.4 E lies in one tile at each of zooms 0 to 3.
        assertEquals(setOf("0/0/0.png", "1/1/0.png", "2/2/1.png", "3/4/2.png"), tiles)
        // Four files in all, one per zoom, matching the four cached tiles listed above.
        assertEquals(4L, row()!!.filesOverall)
        assertTrue(TileServerStub.requests.any { it.contains("3/4/2") })
    }

    /** The tiles that the route download walks along a road that crosses them diagonally: the tiles under the road, each once. */
    @Test
    fun theTilesWalkedAlongADiagonalRoadAreTheTilesUnderIt() {
        val walked = ArrayList<String>()
        // Walks a road from 48.10 N 11.50 E to 48.30 N 11.80 E, at zoom 12 only, with 256-pixel
        // tiles.
        TileLineWalker(arrayListOf<geo2.GeoPoint2>(GeoPoint(48.10, 11.50), GeoPoint(48.30, 11.80)), 256, 1f)
            .walkTiles(12, 12, object : TileEnumerator.TileVisitor {
                // Records every visit, so a tile visited twice shows up twice in the list.
                override fun visit(x: Long, y: Long, z: Int) { walked.add("$x/$y") }
                override fun finish() {}
                override fun isCancelled() = false
                override fun onZoomBounds(z: Int, minX: Long, maxX: Long, minY: Long, maxY: Long) {}
            })
        // the road sampled every few metres, each point's tile
        val tile = LongArray(2)
        // 10,001 samples about 3 m apart, far finer than a zoom-12 tile, which is several
        // kilometres wide here, so every tile the road touches is sampled.
        val under = (0..10_000).map { i -> TileMath().latLonToTile(48.10 + 0.2 * i / 10_000, 11.50 + 0.3 * i / 10_000, 12, 256, tile); "${tile[0]}/${tile[1]}" }
        assertEquals(under.toSet(), walked.toSet())
        // Equal sizes mean that no tile was visited twice.
        assertEquals(walked.toSet().size, walked.size)
    }

    /** Fine location granted and the GPS on, as on a phone ready to navigate. */
    private fun gpsReady() {
        // Background location is granted as well, as the tracking service may keep running while
        // the map is not in front.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The battery-optimization exemption is set as well, as on a phone ready to navigate.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** One GPS fix from the location manager at [lat], [lon], [sec] seconds into the trip. */
    private fun fix(lat: Double, lon: Double, sec: Long) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Times count up from a fixed base in whole seconds, so the fixes are in order and
            // spaced as the caller asks.
            latitude = lat; longitude = lon; accuracy = 5f; time = 1_800_000_000_000L + sec * 1000
        })
        // Lets the location listener and the tracking service handle the fix before the next one
        // comes.
        idleUntil(8)
    }

    /** The navigation states the tracking service tells its listeners. */
    private class NavigationListener : TrackingCallback {
        /**
         * Synchronized because the service may call back on a thread other than the one that reads
         * the list.
         */
        val states = java.util.Collections.synchronizedList(ArrayList<NavigationState>())
        /**
         * One binder for the listener's whole life, returned on every asBinder call.
         */
        private val binder = android.os.Binder()
        override fun asBinder() = binder
        override fun onLocation(location: Location?, orientation: geo2.Orientation?) {}
        override fun onLocationProcessed(location: Location?, orientation: geo2.Orientation?, wasLogged: Boolean) {}
        override fun onStateChanged(newState: Int, oldState: Int) {}
        override fun onTrackFinished(trackId: Long) {}
        override fun onNavigationState(navigationState: NavigationState) { states.add(navigationState) }
        override fun onNextRoutePoint(nextStop: GeoPoint) {}
    }

    /**
     * Starts tracking a stored route, without guidance, from the list's "track route" item.
     */
    @Test
    fun aStoredRouteIsTrackedWithoutGuidanceFromTheList() {
        gpsReady()
        val map = MainMap.open()
        idleUntil { map.trackingService != null }
        val id = storedRoute("Forest trail", GeoPoint(47.5, 11.5), GeoPoint(47.51, 11.5))
        val (frag, mode) = routeListWith(map, "Forest trail")
        mode.menu.performIdentifierAction(2, 0); idleUntil(5) // "track route"
        val show = shadowOf(app).nextStartedActivity
        assertEquals(listOf(id), show.getLongArrayExtra("routeIds")!!.toList())
        // Starting the tracking is expected to close the list screen as well.
        assertTrue(frag.requireActivity().isFinishing)
        fix(47.5, 11.5, 0)
        // Only the bit for value 1024 is checked; the other state bits may be set or clear.
        assertEquals("routing active after the first fix", 1024, map.trackingService!!.currentState and 1024)
    }

    @Test
    fun guidedNavigationFollowsTheFixesAlongACalculatedRouteToItsEnd() {
        // Starts a calculated route with guided navigation and follows it with fixes to its end.
        System.setProperty("mapapp.routing.url", RoutingServerStub.start())
        gpsReady()
        val map = MainMap.open()
        idleUntil { map.trackingService != null }
        val service = map.trackingService!!
        // the route the route screen calculated (the map's provider, on foot, along the southern road) ...
        val rr = RouteProviderFinder.findDefaultProvider(map)!!.calculateRoute(map,
            GeoPoint(RoutingServerStub.lat(0), RoutingServerStub.lon(0)), GeoPoint(RoutingServerStub.lat(5), RoutingServerStub.lon(5)), RouteType("foot", "Foot")).routes[0]
        // ... handed to the service as its "start" does with guided navigation on
        val listener = NavigationListener()
        service.registerCallback(listener)
        service.startRoute(NavigableRoute.create(rr))
        // Six fixes at the server's points 0 to 5, one minute apart, so the last fix lands on the
        // destination.
        for (i in 0..5) fix(RoutingServerStub.lat(i), RoutingServerStub.lon(i), i * 60L)
        idleUntil { listener.states.any { it.getStatus() == NavigationStatus.RouteEndReached } }
        val statuses = listener.states.map { it.getStatus() }
        assertEquals(NavigationStatus.OnRoute, statuses.first())
        assertEquals(NavigationStatus.RouteEndReached, statuses.last())
        val remaining = listener.states.map { it.getRemainingDistance() }
        // The remaining distance starts above 2000 m and never grows by more than 1 m from one
        // state to the next.
        assertTrue(remaining.toString(), remaining.first() > 2000 && remaining.zipWithNext().all { (a, b) -> b <= a + 1 })
        // Both state bits, 64 and 2048, must be clear once the destination is reached.
        assertEquals("navigation ends at the destination", 0, service.currentState and (64 or 2048))
    }

    // rules the jobs rest on

    /** A straight route east along 47 N: points 0, 100, 300 m from its start. */
    private fun eastRoute(): NavigableRoute {
        // Metres per degree of longitude at 47 N: 111,195 times cos 47, about 75,835 m, so 100 m
        // east is about 0.00132 degrees.
        val m = 111_195.0 * Math.cos(Math.toRadians(47.0))
        val pts = listOf(0.0, 100.0, 300.0).map { GeoPoint(47.0, 11.0 + it / m) }
        return NavigableRoute.create(geo2.RouteResult(RouteInfo("east"), pts))
    }

    /**
     * Checks cumulative distances along a route and snapping to the closest point not yet passed.
     */
    @Test
    fun aRouteAddsUpItsLengthPointByPointAndSnapsALocationToTheClosestUnpassedPoint() {
        val route = eastRoute()
        val along = route.getRoutePoints().map { it.getCumulativeDistance() }
        // Each point's cumulative distance must be within 2 m of the 0, 100 and 300 m it was built
        // with.
        listOf(0.0, 100.0, 300.0).forEachIndexed { i, d -> assertEquals(d, along[i], 2.0) }
        // The route's length is the last point's cumulative distance, here about 300 m.
        assertEquals(along[2], route.getRouteLength(), 1e-9)
        val p1 = route.getRoutePoints()[1]
        // 20 m north of the second point
        val closest = ClosestPointFinder().findClosestPoint(route, p1.latitude + 20 / 111_195.0, p1.longitude)
        assertEquals(p1, closest)
        // once passed, the finder looks on from the next point
        route.markPassed(route.getRoutePoints()[2])
        // With the last point marked passed, even a location on the second point snaps to the last
        // one, since the search goes on only from there.
        assertEquals(route.getRoutePoints()[2], ClosestPointFinder().findClosestPoint(route, p1.latitude, p1.longitude))
    }

    /**
     * Checks that fixes far from the route turn the navigation off route.
     */
    @Test
    fun fixesFarFromTheRouteTurnTheNavigationOffRoute() {
        val route = eastRoute()
        val engine = NavigationEngine(route)
        val start = route.getFirstPoint()
        fun at(north: Double, east: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            // Fixes are placed in metres north and east of the route's start, converted with the
            // same degrees-per-metre values as eastRoute.
            latitude = start.latitude + north / 111_195.0; longitude = start.longitude + east / (111_195.0 * Math.cos(Math.toRadians(47.0))); accuracy = 5f
        }
        assertEquals(NavigationStatus.OnRoute, engine.onLocationUpdate(app, at(0.0, 0.0)).getStatus())
        // 2 m north of the road and 40 m along it, well within the route, so the status stays on
        // route.
        var last = engine.onLocationUpdate(app, at(2.0, 40.0))
        assertEquals(NavigationStatus.OnRoute, last.getStatus())
        // 200 m north of the road, fix after fix
        repeat(10) { last = engine.onLocationUpdate(app, at(200.0, 50.0)) }
        assertEquals(NavigationStatus.OffRoute, last.getStatus())
    }

    /**
     * Checks turn names and how the server's turn signs map to turn types.
     */
    @Test
    fun instructionTextsNameTheTurnsAndTheServerSignsMapToThem() {
        assertEquals(app.getString(R.string.turnLeft), RouteInstruction.TurnType.TurnLeft.getLocalizedName(app))
        assertEquals(app.getString(R.string.keepRight), RouteInstruction.TurnType.KeepRight.getLocalizedName(app))
        // Heading north has no localized name, so null is returned rather than a text.
        assertEquals(null, RouteInstruction.TurnType.HeadNorth.getLocalizedName(app))
        assertEquals(RouteInstruction.TurnType.TurnSharpLeft, routing.ServerRouteProvider.turnOf(-3))
        assertEquals(RouteInstruction.TurnType.Finish, routing.ServerRouteProvider.turnOf(4))
        // A sign the mapping does not know, such as 99, falls back to Undefined instead of
        // failing.
        assertEquals(RouteInstruction.TurnType.Undefined, routing.ServerRouteProvider.turnOf(99))
    }

    /**
     * Shows a listed route's instructions, with the route's map beside the list.
     */
    @Test
    fun theInstructionsOfAListedRouteAreShownInOrderBesideTheRoutesMap() {
        val map = MainMap.open()
        // Each step covers one segment, from point index `from` to the next, with the given length
        // and turn.
        fun step(txt: String, m: Double, t: RouteInstruction.TurnType, from: Int) = RouteInstruction().apply { text = txt; length = m; turn = t; index = from; endIndex = from + 1 }
        // The instructions are handed in through the `alternatives` argument, after the route's
        // two points and three waypoints.
        val id = RouteDatabase.getOrCompute(app).insertFullRoute(geo2.RouteResult(RouteInfo("Bridge loop"), listOf(GeoPoint(47.1, 11.1), GeoPoint(47.11, 11.12)),
            waypoints = listOf(GeoPoint(47.1, 11.1), GeoPoint(47.105, 11.11), GeoPoint(47.11, 11.12)), alternatives = listOf(step("Main street", 800.0, RouteInstruction.TurnType.TurnLeft, 0), step("Bridge", 400.0, RouteInstruction.TurnType.Finish, 1))))
        val (_, mode) = routeListWith(map, "Bridge loop")
        mode.menu.performIdentifierAction(17, 0); idleUntil(5) // instructions
        val started = shadowOf(app).nextStartedActivity
        // The "instructions" item starts an activity carrying the route's id as "route_id", which
        // is then started by hand.
        assertEquals(id, started.getLongExtra("route_id", -1))
        val act = start(RouteInstructionsListFragmentActivity::class.java, started); idleUntil(5)
        assertEquals("Bridge loop", act.title.toString())
        val list = act.findViewById<androidx.recyclerview.widget.RecyclerView>(android.R.id.list)
        fun text(row: Int, view: Int): String {
            // The row is scrolled to and the looper run so that its view holder is bound; each
            // text must also be shown and laid out with a width.
            list.scrollToPosition(row); idleUntil(2)
            return list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<android.widget.TextView>(view).also { assertTrue(it.isShown && it.width > 0) }.text.toString()
        }
        assertEquals(2, list.adapter!!.itemCount)
        // The first row shows its number, the instruction's text, and the turn's localized name.
        assertEquals(listOf("1.", "Main street", app.getString(R.string.turnLeft)), listOf(text(0, R.id.atl_number), text(0, R.id.atl_name), text(0, R.id.atl_street)))
        assertTrue(text(0, R.id.atl_distance), text(0, R.id.atl_distance).startsWith("800"))
        assertEquals(listOf("2.", "Bridge"), listOf(text(1, R.id.atl_number), text(1, R.id.atl_name)))
        // the route's map beside the list, with the route on it, set up once its surface has a size (the host has no
        // surface, so the test reports the size as the system does); a tap on an instruction marks its stretch there
        val mapView = act.findViewById<ScreenTileMapSurfaceView>(R.id.mapView)
        // The map must be laid out with a size, since that size is what the surface is then
        // reported to have.
        assertTrue(mapView.isShown && (mapView as View).width > 0 && (mapView as View).height > 0)
        // The test reports the surface as changed to the view's own size, the step the map waits
        // for before it is set up.
        shadowOf(mapView).fakeSurfaceHolder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, (mapView as View).width, (mapView as View).height)
        assertTrue(mapView.isMapReady())
        // Exactly one route overlay, holding just this route's id.
        assertEquals(listOf(id), mapView.getMapOverlays().filterIsInstance<RouteOverlay>().single().getTrackIds())
        list.scrollToPosition(0); idleUntil(2)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idleUntil(5)
        // Tapping an instruction must keep the screen open; it marks that instruction's stretch on
        // the map.
        assertFalse(act.isFinishing)
        // resized offline, the map's new tile provider stays offline and the old one's loaders are released
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        // The current tile provider is kept before the resize so its downloader can be checked
        // after it is replaced.
        val old = field(mapView, "tileProvider")!!
        mapView.setOffline(true)
        // Half the height is a new size, so the surface change makes the map build a new tile
        // provider.
        shadowOf(mapView).fakeSurfaceHolder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, (mapView as View).width, (mapView as View).height / 2)
        assertTrue((field(mapView, "tileProvider") as DefaultMapTileProvider).isOffline())
        // The old provider's downloader has no executor left, so its loaders are released.
        assertEquals(null, field(field(old, "downloader")!!, "executor"))
    }

    /** A stored route followed to its last point ends, and with nothing else running the service leaves the foreground. */
    @Test
    fun aFollowedRouteEndsAtItsLastPointAndTheServiceLeavesTheForeground() {
        // Unlike gpsReady, no background location permission and no battery exemption are granted
        // here.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val map = MainMap.open()
        idleUntil { map.trackingService != null }
        val id = RouteDatabase.getOrCompute(app).insertFullRoute(geo2.RouteResult(RouteInfo("Walk"), listOf(GeoPoint(47.0, 11.0), GeoPoint(47.002, 11.0))))
        // startRouting returns true once the stored route has been accepted by the service.
        assertTrue(map.trackingService!!.startRouting(id))
        for ((i, lat) in listOf(47.0, 47.0, 47.002).withIndex()) { // the first fix, the start reached, the end reached
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 11.0; accuracy = 5f; time = 1_800_000_000_000L + i * 60_000L })
            idleUntil(8)
        }
        // 1056 is 1024 plus 32, so this checks both the 1024 bit checked in the tracking test and
        // the 32 bit are clear.
        assertEquals(0, map.trackingService!!.currentState and 1056)
        // No notification 11 is left, so the service has left the foreground.
        assertEquals(null, shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(11))
    }

    /** The surface map set up before it has a layer takes its size and reports itself ready. */
    @Test
    fun aSurfaceMapWithoutALayerYetTakesItsSize() {
        val view = ScreenTileMapSurfaceView(app, null)
        // Every callback method answers false if it returns a boolean and null otherwise, so the
        // map can call it without a real host.
        val callback = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TileMapViewCallback::class.java)) { _, m, _ ->
            if (m.returnType == java.lang.Boolean.TYPE) false else null } as TileMapViewCallback
        // Set up with a cache directory and a center of 47 N 11 E at zoom 10, but no layer.
        view.init(app, app.cacheDir, null, callback, 47.0, 11.0, 10)
        // Reports a 480 by 800 surface directly, with no view layout involved.
        view.surfaceChanged(view.holder, android.graphics.PixelFormat.RGBA_8888, 480, 800)
        assertTrue(view.isMapReady())
    }

    /**
     * Checks when a point's parting line counts as crossed, at a corner of the route and at its
     * start.
     */
    @Test
    fun aPointsPartingLineIsCrossedOnlyBeyondItAlsoAtACornerAndAtTheStart() {
        // m and n are metres per degree of longitude and of latitude at 47 N, so that positions
        // can be placed in metres.
        val m = 111_195.0 * Math.cos(Math.toRadians(47.0)); val n = 111_195.0
        // 100 m east, then 100 m north
        val route = NavigableRoute.create(geo2.RouteResult(RouteInfo("corner"), listOf(GeoPoint(47.0, 11.0), GeoPoint(47.0, 11.0 + 100 / m), GeoPoint(47.0 + 100 / n, 11.0 + 100 / m))))
        // Destructures the first two of the three route points: the start and the corner.
        val (start, corner) = route.getRoutePoints()
        val atCorner = route.computeStep(corner)!!
        // 3 m north and 90 m east is still on the east leg before the corner, so the line is not
        // crossed.
        assertFalse(atCorner.hasCrossed(47.0 + 3 / n, 11.0 + 90 / m))      // 10 m before the corner
        // 10 m north and 97 m east is beyond the corner on the north leg, so the line counts as
        // crossed.
        assertTrue(atCorner.hasCrossed(47.0 + 10 / n, 11.0 + 97 / m))      // 10 m up the north leg
        val atStart = route.computeStep(start)!!
        // 10 m west of the start lies behind it, so its line is not crossed.
        assertFalse(atStart.hasCrossed(47.0, 11.0 - 10 / m))
        // 10 m east of the start and 2 m north is past the start, so the line is crossed.
        assertTrue(atStart.hasCrossed(47.0 + 2 / n, 11.0 + 10 / m))
    }
}
