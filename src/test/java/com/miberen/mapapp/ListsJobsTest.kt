/*
 * Drives the list screens under Robolectric: saving a waypoint from typed coordinates, deleting
 * one from the drawer's list, and listing a stored measurement. Data is put into the stores
 * directly or entered through the screen's views. Results are then read back from the stores or
 * from the views. The tests call idle after each click, because the screens do their work in
 * coroutines that post back to the main looper. SpinnerAsOnDevice makes the coordinate screen's
 * spinner call its listener only when the selection changes, which the first test needs.
 */
package com.miberen.mapapp

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.MeasurementStore
import app.bulkdownload.ShapeStore
import app.bulkdownload.TrackDatabase
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.wizard.ImportFragment
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import com.miberen.mapapp.wizard.ImportShapesActivity
import java.io.File
import app.bulkdownload.WaypointStore
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import geo2.GeoPoint
import geo2.ShapeItem
import app.dialog2.EnterMultiTextDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAbsSpinner
import android.widget.AbsSpinner
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import app.dialog2.AlertDialogFragment
import geo2.NamedLocation

/** The jobs of the lists: waypoints from coordinates, lists, import, shapes, measurements. */
@RunWith(RobolectricTestRunner::class)
class ListsJobsTest {

    /**
     * The application the stores below are opened with.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper while the screen's coroutines work off it. */
    private fun idle(rounds: Int = 40) = MainMap.idleUntil(rounds)

    /**
     * Creates, starts and resumes the activity before returning it.
     */
    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    @Test
    @Config(shadows = [SpinnerAsOnDevice::class])
    fun aWaypointIsSavedFromTypedDecimalCoordinates() {
        val map = MainMap.open()
        val act = start(AddWaypointFromCoordinatesActivity::class.java, Intent(map, AddWaypointFromCoordinatesActivity::class.java))
        MainMap.shown(act.findViewById<EditText>(R.id.lat_edittext)).setText("48.5")
        MainMap.shown(act.findViewById<EditText>(R.id.lon_edittext)).setText("11.25")
        val parse = MainMap.shown(act.findViewById<View>(R.id.act_add_wp_parse_btn))
        parse.performClick(); idle()
        // The parse button is marked selected when the typed text parsed.
        assertTrue("the coordinates parse", parse.isSelected)
        // The result shows four decimals with hemisphere letters.
        assertEquals("48.5000° N 11.2500° E", MainMap.shown(act.findViewById<TextView>(R.id.coordinate_result_tv)).text.toString())
        // A second click on the same button opens the name dialog. single() fails if there is no
        // dialog or more than one.
        parse.performClick(); idle()
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<EnterMultiTextDialogFragment>().single()
        (dlg.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // Matches the new waypoint by type and latitude, both given as strings.
        val rows = WaypointStore.get(app).queryWaypoints("itemType = ? AND lat = ?", arrayOf("0", "48.5"))
        assertEquals(1, rows.size)
        assertEquals(48.5, rows[0].latitude, 1e-9)
        assertEquals(11.25, rows[0].longitude, 1e-9)
        // Saving also closes the screen.
        assertTrue(act.isFinishing)
    }

    @Test
    fun aWaypointIsDeletedFromTheWaypointListOpenedInTheDrawer() {
        val map = MainMap.open()
        val store = WaypointStore.get(app)
        // The waypoints are inserted straight into the store, so the list shows them without any
        // screen input.
        store.insertWaypointRow(NamedLocation("Summit", 47.42, 10.98, 0L))
        store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        val frag = MainMap.waypointList(map)
        val act = frag.requireActivity()
        val list = MainMap.shown(frag.listView)
        val labels = (0 until list.count).map { (list.getItemAtPosition(it) as NamedLocation).label }
        assertTrue(labels.containsAll(listOf("Summit", "Hut")))
        val hut = labels.indexOf("Hut")
        // Passes a real row view, and the click starts selection mode with "Hut" selected.
        list.performItemClick(list.adapter.getView(hut, null, list), hut, list.getItemIdAtPosition(hut)); idle()
        // Reads the fragment's private action mode by reflection. The cast fails if selection mode
        // did not start.
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        mode.menu.performIdentifierAction(200, 0); idle() // the list's delete action: it asks first
        val ask = act.supportFragmentManager.fragments.filterIsInstance<AlertDialogFragment>().single()
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val left = store.queryWaypoints("itemType = ?", arrayOf("0")).map { it.label }
        assertTrue(left.contains("Summit") && !left.contains("Hut"))
    }

    @Test
    fun aStoredMeasurementIsListedWithItsName() {
        val map = MainMap.open()
        val path = arrayListOf<geo2.GeoPoint2>(GeoPoint(48.0, 11.0), GeoPoint(48.1, 11.1), GeoPoint(48.0, 11.2))
        MeasurementStore.getInstance(app).insertMeasurement(ShapeItem(-1, "Lake loop", "by the shore", 0L, 1, 48.0, 48.1, 12, path))
        val act = start(StoredMeasurementsFragmentActivity::class.java, Intent(map, StoredMeasurementsFragmentActivity::class.java))
        idle()
        // Measures and lays out the list by hand so that its first row exists as a child view.
        val list = act.findViewById<RecyclerView>(R.id.recyclerview).apply { measure(800, 1200); layout(0, 0, 800, 1200) }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Lake loop", list.getChildAt(0).findViewById<TextView>(R.id.tv_name).text.toString())
        // The type column is expected to show the string resource for an area.
        assertEquals(act.getString(R.string.area), list.getChildAt(0).findViewById<TextView>(R.id.tv_type).text.toString())
    }

}

/**
 * Robolectric's spinner tells its listener of every setSelection, also of the position it already shows; a device
 * tells it only of a change (the coordinate screen re-selects the shown reference system from its listener).
 */
@Implements(AbsSpinner::class)
class SpinnerAsOnDevice : ShadowAbsSpinner() {
    /**
     * Robolectric injects the spinner this shadow belongs to.
     */
    @RealObject
    lateinit var spinner: AbsSpinner

    @Implementation
    override fun setSelection(position: Int) {
        // A call for the already-selected position is dropped, so the listener hears only real
        // changes.
        if (position != spinner.selectedItemPosition) super.setSelection(position)
    }
}
