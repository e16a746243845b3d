/*
 * Drives the map activity under Robolectric through shape and marker flows. A saved shape opened
 * from the shape list shows its title, description and path count. An area measured with three
 * long presses and saved is drawn in the details preview. The list's "show on map" draws the shape
 * on an overlay and centres the map, and a marker setting switched off hides the bearing on the
 * open point sheet. Shapes reach the list through ShapeStore, and detailsFromTheShapeList walks
 * list row, action mode and details activity for two of the tests. After each step the main looper
 * is idled so queued work finishes before the next assertion.
 */
package com.miberen.mapapp

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import androidx.test.platform.app.InstrumentationRegistry
import app.bulkdownload.ShapeStore
import app.drawing.objects.GeoObjectHelper
import app.geo.io.ShapeListFragment
import app.geo.io.TrackStatsFragment
import app.overlay.GeoObjectOverlay
import app.waypoint.MarkerInfoFragment
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.miberen.mapapp.view.InlineLabelAndValueView
import geo2.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** The shape details and the map marker settings. */
@RunWith(RobolectricTestRunner::class)
class ShapesMarkersJobsTest {

    /**
     * Getters, so the application and preferences are looked up again on every access rather than
     * stored in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs the shared idling helper for 40 rounds unless a caller passes another count; every step
     * below relies on it to let queued main-looper work finish.
     */
    private fun idle(rounds: Int = 40) { MainMap.idleUntil(rounds) }

    @Test
    fun aShapeOpenedFromTheShapeListShowsItsNameDescriptionAndCounts() {
        val map = MainMap.open()
        val path = GeoObjectHelper.createPolylineGroup(map, listOf(GeoPoint(48.0, 11.0), GeoPoint(48.1, 11.1)))
        // The returned id is compared later with the shapeId extra of the details intent.
        val id = ShapeStore.getInstance(app).saveFeatureCollection(path, "Weir", "by the river")
        // The drawer entry at 16 starts an activity; its intent, read from the map's
        // started-activity queue, is what builds the shape list.
        MainMap.drawerEntry(map, 16); idle()
        val details = detailsFromTheShapeList(shadowOf(map).nextStartedActivity, "Weir", id)
        // single() fails if the details screen holds no TrackStatsFragment or more than one.
        val stats = details.supportFragmentManager.fragments.filterIsInstance<TrackStatsFragment>().single().requireView()
        assertEquals("Weir", MainMap.shown(stats.findViewById<TextView>(ResourceIds.tv_title)).text.toString())
        assertEquals("by the river", MainMap.shown(stats.findViewById<TextView>(ResourceIds.tv_subtitle)).text.toString())
        val paths = MainMap.shown(stats.findViewById<InlineLabelAndValueView>(ResourceIds.liv_paths))
        // One polyline was saved, so the paths row must pair its label with the value 1.
        assertEquals(listOf(app.getString(R.string.shape_paths), "1"), listOf(paths.getLabelText().toString(), paths.getValueText().toString()))
    }

    /** A long press on the map [dx] px right of and [dy] px below its centre. */
    private fun pressMap(act: MainMapActivity, dx: Float, dy: Float) {
        val mv = act.getMapView()
        val t = SystemClock.uptimeMillis()
        // Both events share downTime t; the down lands at the map centre moved by dx and dy, e.g.
        // dx -100 and dy 50 on a 480 x 800 view give (140, 450).
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.width / 2f + dx, mv.height / 2f + dy, 0))
        // A second of looper time passes with the finger down, longer than the platform's
        // long-press timeout, before the up event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, mv.width / 2f + dx, mv.height / 2f + dy, 0)); idle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the drawn preview is read
    fun aMeasuredAreaSavedAsAShapeIsDrawnInItsDetails() {
        val map = MainMap.open()
        // The presses below use pixel offsets, so where they land on the ground follows from this
        // centre and zoom.
        map.mapView.centerOn(47.3, 8.5); map.mapView.applyZoomLevel(12) // the map on a town, zoomed in
        MainMap.pickMenu(map, R.string.measure)
        // The corners (-100, 50), (100, 50) and (0, -80) px average to (0, 6.7) px, so the
        // triangle lies around the map centre.
        pressMap(map, -100f, 50f); pressMap(map, 100f, 50f); pressMap(map, 0f, -80f) // three corners
        map.findViewById<RadioButton>(R.id.resId2131296471).performClick() // area
        MainMap.chooseModeItem(map, 10) // save as shape: the shape list opens
        // queryShapes(null, null) returns every stored shape, and the highest id is taken as the
        // one just saved.
        val shapes = ShapeStore.getInstance(app).queryShapes(null, null)
        val details = detailsFromTheShapeList(shadowOf(map).nextStartedActivity, map.getString(StringRes.R2), shapes.maxOf { it.id })
        // The bitmap has the size of the details window, so window coordinates of the preview
        // index it directly.
        val frame = Bitmap.createBitmap(details.window.decorView.width, details.window.decorView.height, Bitmap.Config.ARGB_8888)
        details.window.decorView.draw(Canvas(frame)) // the map preview draws the area and its corner points
        val preview = details.supportFragmentManager.fragments.filterIsInstance<TileMapPreviewFragment>().single().requireView()
        assertTrue(preview.isShown && preview.width > 0 && preview.height > 0)
        // at receives the preview's left and top edges in window coordinates.
        val at = IntArray(2).also { preview.getLocationInWindow(it) }
        // The background pixel sits 2 px inside the preview's bottom-left corner. For a preview at
        // (0, 200) sized 300 x 200 it is (2, 398), while the centre compared next is (150, 300).
        val background = frame.getPixel(at[0] + 2, at[1] + preview.height - 2)
        assertNotEquals(background, frame.getPixel(at[0] + preview.width / 2, at[1] + preview.height / 2)) // the area's fill at its centre
    }

    /** The shape list (started by [listIntent]), its row [label] chosen and its details action run: the details of shape [id]. */
    private fun detailsFromTheShapeList(listIntent: android.content.Intent, label: String, id: Long): ShapeDetailsActivity {
        // setup() takes the list activity through create, start and resume, and idling then lets
        // the list fill.
        val shapes = Robolectric.buildActivity(ShapeListFragmentActivity::class.java, listIntent).setup().get(); idle()
        // The cast fails if the fragment tagged "frg" is not a ShapeListFragment.
        val frag = shapes.supportFragmentManager.findFragmentByTag("frg") as ShapeListFragment
        // first() throws when no row carries the label, so an unsaved shape fails here.
        val row = (0 until frag.listView.count).first { (frag.listView.getItemAtPosition(it) as TrackPoint).label == label }
        // Clicking the row through a view from the adapter starts the multi-select action mode
        // that the next step reads through reflection.
        frag.listView.performItemClick(frag.listView.adapter.getView(row, null, frag.listView), row, frag.listView.getItemIdAtPosition(row)); idle()
        (MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode)
            .menu.performIdentifierAction(3, 0); idle() // details
        // The details intent is queued on the list activity, not on the map.
        val started = shadowOf(shapes).nextStartedActivity
        // An absent shapeId extra reads as -1 and fails the comparison with the stored id.
        assertEquals(listOf(ShapeDetailsActivity::class.java.name, id), listOf(started.component!!.className, started.getLongExtra("shapeId", -1)))
        // visible() attaches the window so the details views are measured and laid out; the
        // drawing test needs their non-zero sizes.
        return Robolectric.buildActivity(ShapeDetailsActivity::class.java, started).setup().visible().get().also { idle() }
    }

    /** The shape list's "show on map": the map draws the shape on its shapes overlay and centres on it. */
    @Test
    fun aShapeShownOnTheMapFromTheShapeListIsDrawnThere() {
        val map = MainMap.open()
        // Points from 48.0/11.0 to 48.2/11.2 put the shape's middle at 48.1/11.1, which the centre
        // checks below expect within 0.01.
        val path = GeoObjectHelper.createPolylineGroup(map, listOf(GeoPoint(48.0, 11.0), GeoPoint(48.2, 11.2)))
        ShapeStore.getInstance(app).saveFeatureCollection(path, "Weir", "by the river")
        MainMap.drawerEntry(map, 16); idle()
        val shapes = Robolectric.buildActivity(ShapeListFragmentActivity::class.java, shadowOf(map).nextStartedActivity).setup().get(); idle()
        val frag = shapes.supportFragmentManager.findFragmentByTag("frg") as ShapeListFragment
        val row = (0 until frag.listView.count).first { (frag.listView.getItemAtPosition(it) as TrackPoint).label == "Weir" }
        frag.listView.performItemClick(frag.listView.adapter.getView(row, null, frag.listView), row, frag.listView.getItemIdAtPosition(row)); idle()
        (MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode)
            .menu.performIdentifierAction(1, 0); idle() // show on map
        // The intent is handed to the already open map through onNewIntent, called by reflection,
        // instead of building a second map activity.
        val shown = shadowOf(shapes).nextStartedActivity
        ReflectionHelpers.callInstanceMethod<Unit>(map, "onNewIntent", ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, shown)); idle()
        // The cast fails if overlay 27 is not a GeoObjectOverlay.
        val overlay = map.overlayManager.getOverlay(27) as GeoObjectOverlay
        assertTrue(overlay in map.mapView.mapOverlays && overlay.isVisible())
        // One saved polyline gives one path in the overlay's model.
        assertEquals(1, overlay.model.paths.size)
        val center = map.mapView.getMapCenter()
        assertEquals(48.1, center.latitude, 0.01)
        assertEquals(11.1, center.longitude, 0.01)
    }

    @Test
    fun theBearingSwitchedOffInThePointSheetsSettingsLeavesTheSheet() {
        // Fine location is granted and GPS given a recent last known location before the map
        // opens, so the map starts with a current position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.0; longitude = 11.0; time = System.currentTimeMillis() })
        // Written before the map opens, so the map starts with this preference set.
        prefs.edit().putBoolean("mrkr.lng_clck", true).commit()
        val act = MainMap.open()
        val mv = act.getMapView()
        val t = SystemClock.uptimeMillis()
        // The same long press as pressMap, at the exact map centre: down, a second of looper time,
        // then up.
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.width / 2f, mv.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, mv.width / 2f, mv.height / 2f, 0)); idle()
        // The bearing view found here is checked again at the end, so the test expects this same
        // view to change, not a newly built sheet.
        val sheet = act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as MarkerInfoFragment
        val bearing = sheet.requireView().findViewById<View>(ResourceIds.tvBearing)
        assertEquals(View.VISIBLE, bearing.visibility)
        sheet.requireView().findViewById<View>(ResourceIds.btSettings).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(V11MapMarkerPreferenceActivity::class.java.name, intent.component!!.className)
        // The map is paused while the settings screen is open and resumed only after the switch is
        // toggled, so the new value is seen on the way back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(act)
        val settings = Robolectric.buildActivity(V11MapMarkerPreferenceActivity::class.java, intent).setup().get()
        val screen = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        assertNull(screen.findPreference<ListPreference>("mrkr.textsize")) // the screen always drops the label size
        // performClick toggles and stores the switch; reading with a default of true means only a
        // stored false passes.
        screen.findPreference<TwoStatePreference>("mrkr_bear")!!.performClick()
        assertEquals(false, prefs.getBoolean("mrkr_bear", true))
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(act)
        ReflectionHelpers.callInstanceMethod<Unit>(act, "onPostResume"); idle() // the fragments resume here, as after Activity.onResume
        assertEquals(View.GONE, bearing.visibility)
    }
}
