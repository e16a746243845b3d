/*
 * Tests the route details screen and route-list actions on routes inserted straight into
 * RouteDatabase. routeListWith() opens the route list, waits for the labelled row, clicks it to
 * check it and reads the fragment's private actionMode by reflection. details() triggers menu item
 * 14 on that mode, captures the started intent and builds the details activity, waiting until it
 * shows the route's name. Each test then checks the screen's views against the database rows.
 * north() builds the routes, with points 0.005 degrees, about 556 m, apart.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import app.bulkdownload.RouteDatabase
import com.miberen.mapapp.MainMap.idleUntil
import app.bulkdownload.WaypointStore
import app.overlay.WaypointOverlay2
import app.geo.GeoMath
import app.geo.UnitFormatter
import geo2.GeoPoint
import geo2.NamedLocation
import geo2.RouteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The route details screen opened from the route list, and the list actions that start route jobs. */
@RunWith(RobolectricTestRunner::class)
class RouteDetailJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched anew on each use; tests insert rows here before opening any screen.
     */
    private val db get() = RouteDatabase.getOrCompute(app)

    /** A route due north from 47.2 N 11.3 E (in the web API's elevation grid), [n] points 0.005 degrees apart. */
    private fun north(n: Int, lat0: Double = 47.2) = (0 until n).map { GeoPoint(lat0 + it * 0.005, 11.3) }

    /** The route list as the map's program opens it, with the row [label] checked (its action mode). */
    private fun routeListWith(label: String): Pair<RouteListFragment, ActionMode> {
        val act = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java, Intent(app, P2PRouteListFragmentActivity::class.java)).setup().get()
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as RouteListFragment
        val list = frag.listView
        // The row may not be listed at once, so its position is only looked up after the label
        // appears.
        idleUntil { (0 until list.count).any { (list.getItemAtPosition(it) as RouteInfo).label == label } }
        val pos = (0 until list.count).first { (list.getItemAtPosition(it) as RouteInfo).label == label }
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.getItemIdAtPosition(pos)); idleUntil { true }
        // The action mode only exists after the click checks the row; it is a private field of
        // MultiSelectListFragment, so reflection reads it.
        return frag to MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
    }

    /** The details screen the route list's "details" action starts for the stored route [label], once it shows the route. */
    private fun details(label: String): P2PRouteDetailsFragmentActivity {
        MainMap.open()
        routeListWith(label).second.menu.performIdentifierAction(14, 0); idleUntil { true }
        // The started intent is taken from the application's shadow, since Robolectric records it
        // rather than launching the activity.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(P2PRouteDetailsFragmentActivity::class.java.name, started.component!!.className)
        val act = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java, started).setup().visible().get()
        // The name view is not filled at once, so the route counts as shown only when the name
        // equals the label.
        idleUntil { text(act, R.id.tvName) == label }
        return act
    }

    private fun text(act: android.app.Activity, id: Int) = act.findViewById<TextView>(id).text.toString()

    /**
     * Collects EditTexts depth-first in child order, so index 0 is the first field in the layout;
     * the dialog tests rely on that order.
     */
    private fun editTexts(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { editTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun routeDetails_fromTheRouteList_showNameLengthPointsAndEnds() {
        val pts = north(3)
        val id = db.insertRoute(RouteInfo("Ridge walk"), pts)
        val act = details("Ridge walk")
        idleUntil { text(act, R.id.tvEndCoord).isNotEmpty() }
        assertEquals(act.getString(R.string.route) + " \"Ridge walk\"", act.title.toString())
        assertEquals(UnitFormatter.formatDistanceDefault(db.getRoute(id)!!.totalDistance, null).formatWithValue(act), MainMap.shown(act.findViewById<TextView>(R.id.tvDist)).text.toString())
        // Three points span 0.01 degrees of latitude, about 1112 m, hence the range.
        assertTrue(db.getRoute(id)!!.totalDistance in 1100.0..1125.0)
        assertEquals("3", text(act, R.id.tvPoints))
        val coords = CoordFormatFactory.fromPreferences(act)
        // Coordinates use the user's preferred format with a space separator, and must match the
        // screen's text exactly.
        assertEquals(coords.formatObject(pts[0], " "), text(act, R.id.tvStartCoord))
        assertEquals(coords.formatObject(pts[2], " "), text(act, R.id.tvEndCoord))
    }

    @Test
    fun routeDetails_tapTheName_renameAndDescriptionSavedToTheRouteRow() {
        val id = db.insertRoute(RouteInfo("Old path"), north(2))
        val act = details("Old path")
        (act.findViewById<TextView>(R.id.tvName).parent as View).performClick(); idleUntil { true }
        val edit = act.supportFragmentManager.fragments.filterIsInstance<app.dialog2.EnterMultiTextDialogFragment>().single()
        // The first field gets the new name and the second the description; they must land in the
        // row's label and summary.
        editTexts(edit.dialog!!.window!!.decorView).let { it[0].setText("Valley path"); it[1].setText("by the river") }
        (edit.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { text(act, R.id.tvName) == "Valley path" }
        assertEquals(listOf("Valley path", "by the river"), db.getRoute(id)!!.let { listOf(it.label, it.summary) })
        assertEquals("by the river", text(act, R.id.tvDesc))
    }

    @Test
    fun travelTimes_walkingSpeedEntered_timeOverTheRouteLengthAndSpeedKept() {
        val id = db.insertRoute(RouteInfo("Town walk"), north(3))
        val act = details("Town walk")
        (act.findViewById<TextView>(R.id.tvET0Label).parent as View).performClick(); idleUntil { true }
        val ask = act.supportFragmentManager.fragments.filterIsInstance<app.dialog2.EditTextDialogFragment>().single()
        val field = editTexts(ask.dialog!!.window!!.decorView).single()
        field.setText("18")
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleUntil { true }
        // With north(3) at about 1112 m, 1112 / 5 gives 222.4 s, i.e. about 222400 ms, formatted
        // as the screen should show it.
        val millis = (db.getRoute(id)!!.totalDistance.toFloat() / 5f * 1000.0).toLong()   // 18 km/h = 5 m/s
        assertEquals(UnitFormatter.formatDuration(millis, null).formatWithValue(act), text(act, R.id.tvET0))
        // The speed is kept in the activity's private preferences in metres per second, not as the
        // 18 that was typed.
        assertEquals(5f, act.getPreferences(android.content.Context.MODE_PRIVATE).getFloat("speed0", 0f), 1e-5f)
    }

    @Test
    fun routeDetails_loadElevation_altitudesFromTheWebApiStoredInTheRoutePoints() {
        val id = db.insertRoute(RouteInfo("Hill road"), north(3))
        val act = details("Hill road")
        idleUntil { act.findViewById<View>(R.id.btLoadElevation).isShown }
        MainMap.shown(act.findViewById<android.widget.Button>(R.id.btLoadElevation)).also { assertTrue(it.text.isNotEmpty()) }.performClick()   // the profile page offers it while there are no altitudes
        idleUntil(2400) { text(act, R.id.tvAltDataSource).isNotEmpty() }
        val heights = north(3).map { String.format(java.util.Locale.ROOT, "%.1f", WebApiStub.heightAt(it.latitude, it.longitude)).toDouble() }
        // Stored altitudes are rounded to tenths the same way before comparing.
        assertEquals(heights, db.getRoutePoints(id)!!.map { Math.round(it.altitude * 10) / 10.0 })
        assertEquals(2, db.getRoute(id)!!.maneuverCount)               // elev column: altitudes fetched online
        assertTrue(text(act, R.id.tvAltDataSource).endsWith("SRTM/Acme"))
        assertEquals(listOf(R.string.altitude_min_max, R.string.ascent_descent).map { act.getString(it) },
            listOf(R.id.tvAltMinMax, R.id.tvElevGainLoss).map { MainMap.labelBeside(act.findViewById(it)) })
    }

    @Test
    fun routeDetails_elevationOutsideTheWebApiGrid_itsErrorToastedAndNothingStored() {
        // Starting at 45.0 N puts the route outside the grid that holds north()'s default 47.2.
        val id = db.insertRoute(RouteInfo("Coast road"), north(2, 45.0))
        val act = details("Coast road")
        idleUntil { act.findViewById<View>(R.id.btLoadElevation).isShown }
        act.findViewById<View>(R.id.btLoadElevation).performClick()
        idleUntil(2400) { ShadowToast.shownToastCount() > 0 }
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        // The failed fetch leaves the count at 0 and both points' altitudes at 0.0.
        assertEquals(0, db.getRoute(id)!!.maneuverCount)
        assertEquals(listOf(0.0, 0.0), db.getRoutePoints(id)!!.map { it.altitude.toDouble() })
    }

    @Test
    fun walkSimulation_alongTheContour_seekbarMovesTheWalkerToThatDistance() {
        val contour = north(3).mapIndexed { i, p -> GeoPoint(p.latitude, p.longitude, 600f + 50 * i) }
        // The stored route has only the contour's two ends as points, while the full three-point
        // contour, rising 600, 650 and 700 m, is passed separately.
        db.insertRoute(RouteInfo("Ridge"), listOf(contour[0], contour[2]), contour)
        val act = details("Ridge")
        val walkButton = act.findViewById<View>(R.id.btCollapseExpandWalk)
        idleUntil { walkButton.visibility == View.VISIBLE }          // after the contour's profile is shown
        walkButton.performClick()
        val seekbar = act.findViewById<SeekBar>(R.id.seekbarWalk)
        idleUntil { text(act, R.id.tvWalkDist).isNotEmpty() }
        // The seekbar's range is the contour's length in whole metres, roughly 1100, so progress
        // 800 lies inside it.
        assertEquals(GeoMath.calc.pathLength(contour).toInt(), seekbar.max)
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(seekbar).onSeekBarChangeListener.onProgressChanged(seekbar, 800, true)
        assertEquals(UnitFormatter.formatDistanceDefault(800.0, null).formatWithValue(act), text(act, R.id.tvWalkDist))
        val frag = act.supportFragmentManager.fragments.filterIsInstance<RouteDetailFragment>().single()
        val walker = RouteDetailFragment::class.java.getDeclaredField("walkOverlay").apply { isAccessible = true }.get(frag) as WaypointOverlay2.Waypoint
        // 800 m north at about 111195 m per degree gives 47.2 + 0.0072 ≈ 47.2072; the 2e-5 degree
        // tolerance allows about 2 m.
        assertEquals(47.2 + 800 / 111_195.0, walker.location.latitude, 2e-5)
    }

    @Test
    fun routeDetails_deleteConfirmed_theRouteRowGoneAndTheScreenClosed() {
        val id = db.insertRoute(RouteInfo("Detour"), north(2))
        val act = details("Detour")
        // Menu item 9 is expected to open an AlertDialogFragment whose positive button confirms
        // the delete.
        shadowOf(act).clickMenuItem(9); idleUntil { true }
        val ask = act.supportFragmentManager.fragments.filterIsInstance<app.dialog2.AlertDialogFragment>().single()
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { act.isFinishing }
        assertEquals(null, db.getRoute(id))
    }

    @Test
    fun routeDetails_ofARouteNoLongerStored_theScreenStaysEmpty() {
        val map = MainMap.open()
        // The id of a row that was inserted and deleted again, so the details screen gets an id
        // with no row behind it.
        val gone = db.insertRoute(RouteInfo("Gone"), north(2)).also { db.deleteRoutes(longArrayOf(it)) }
        val act = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java,
            Intent(map, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(gone))).setup().visible().get()
        idleUntil(40)
        assertEquals(listOf("", ""), listOf(text(act, R.id.tvName), text(act, R.id.tvDist)))
        assertTrue(!act.isFinishing)
    }

    @Test
    fun waypointList_twoWaypointsChecked_calculateRouteStartsTheRouteScreenFromFirstToSecond() {
        val map = MainMap.open()
        // The waypoints table is cleared, so the list holds exactly these two rows.
        val store = WaypointStore.get(app).also { it.getDatabase().execSQL("delete from waypoints") }
        store.insertWaypointRow(NamedLocation("Station", 47.26, 11.40, 0L))
        store.insertWaypointRow(NamedLocation("Castle", 47.25, 11.43, 0L))
        val act = Robolectric.buildActivity(WaypointListFragmentActivity::class.java, Intent(map, WaypointListFragmentActivity::class.java)).setup().get()
        val frag = act.supportFragmentManager.findFragmentByTag("frg") as WaypointListFragment
        val list = frag.listView
        idleUntil { list.count == 2 }
        for (label in listOf("Station", "Castle")) {
            val pos = (0 until list.count).first { (list.getItemAtPosition(it) as NamedLocation).label == label }
            // Clicking each row checks it, so both are selected in the action mode.
            list.performItemClick(list.adapter.getView(pos, null, list), pos, list.getItemIdAtPosition(pos)); idleUntil { true }
        }
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        // Invalidating refreshes the action mode's menu, so item 11's enabled state reflects the
        // two checked rows.
        mode.invalidate()
        assertTrue(mode.menu.findItem(11).isEnabled)
        mode.menu.performIdentifierAction(11, 0)
        val calc = shadowOf(app).nextStartedActivity
        assertEquals(com.miberen.mapapp.route.CalcRouteFragmentActivity::class.java.name, calc.component!!.className)
        val start = calc.getParcelableExtra<GeoPoint>("start.gp")!!
        val end = calc.getParcelableExtra<GeoPoint>("end.gp")!!
        // The ends are compared as a set, so either waypoint may be the start, as long as start
        // and end differ.
        assertEquals(setOf(47.26, 47.25), setOf(start.latitude, end.latitude))
        assertTrue(start.latitude != end.latitude)
    }

    @Test
    fun routeList_downloadTilesAlongARoute_theFreeVersionOffersTheUpgradeInstead() {
        MainMap.open()
        db.insertRoute(RouteInfo("Pass road"), north(2))
        val (frag, mode) = routeListWith("Pass road")
        // Item 16 is visible in the free version, but choosing it must show UpgradeDialogFragment
        // and no BulkDownloadDialogFragment.
        assertTrue(mode.menu.findItem(16).isVisible)
        mode.menu.performIdentifierAction(16, 0); idleUntil { true }
        val shown = frag.requireActivity().supportFragmentManager.fragments
        assertTrue(shown.toString(), shown.any { it is UpgradeDialogFragment })
        assertTrue(shown.none { it is BulkDownloadDialogFragment })
    }
}
