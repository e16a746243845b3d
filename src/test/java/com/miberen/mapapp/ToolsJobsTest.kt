/*
 * Robolectric tests for the map's tools: renaming and deleting in the shape list, printing, saving
 * the map as a PNG and sharing it, the UTM grid's lines, and the centre coordinates in the shape
 * import preview. They also check the PDF report's page layout. Most tests open the main map,
 * trigger a tool the way a menu, drawer entry or touch does, and run the looper until the screens'
 * background work is done before reading views, stores or files. Private fields such as the list's
 * action mode and the rename dialog's inputs are read by reflection. Printing lands in the
 * PrintSpooler shadow, whose shared job list a test must clear before it prints.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import app.drawing.objects.GeoObjectHelper
import app.geo.SharedFileHelper
import geo2.GeoPoint
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.FragmentActivity
import app.bulkdownload.ShapeStore
import app.dialog2.EnterMultiTextDialogFragment
import app.dialog2.ListChoiceDialogFragment
import app.geo.io.ShapeListFragment
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import org.junit.Assert.assertEquals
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
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.geo.UtmMgrsConverter
import com.miberen.mapapp.wizard.ImportShapesActivity
import geo2.BoundingBox
import geo2.FloatPoint
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pdf.layout.GroupElement
import pdf.layout.PageElement
import pdf.layout.TextElement
import java.io.File
import kotlin.math.abs

/** The jobs of the map tools: shapes, print, map image, grid, centre coordinates, the PDF report layout. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSpooler::class])
class ToolsJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper while the screens' coroutines work off it. */
    private fun idle(rounds: Int = 40) { MainMap.idleUntil(rounds) }

    /** Selects the row [label] of the shape list and runs the action [actionId] of its action mode. */
    private fun shapeAction(frag: ShapeListFragment, label: String, actionId: Int) {
        val list = frag.listView
        // Each item is cast to TrackPoint, and first throws if no row has the label.
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as TrackPoint).label == label }
        // The click selects the row; idle lets the action mode appear before its field is read.
        list.performItemClick(list.adapter.getView(row, null, list), row, list.getItemIdAtPosition(row)); idle()
        // actionMode is a private field declared on MultiSelectListFragment, so reflection goes
        // through that class rather than the fragment's own.
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        // performIdentifierAction runs the menu item as a tap would, on the row just selected.
        mode.menu.performIdentifierAction(actionId, 0); idle()
    }

    @Test
    fun aMeasuredPathSavedAsAShapeIsRenamedAndDeletedInTheShapeList() {
        val map = MainMap.open()
        // a measured path saved as a shape, as the measure mode's "save as shape" (OptionItems, action 10) stores it
        val path = GeoObjectHelper.createPolylineGroup(map, listOf(GeoPoint(48.0, 11.0), GeoPoint(48.1, 11.1)))
        // The returned id is kept to read the shape back from the store after each action.
        val id = ShapeStore.getInstance(app).saveFeatureCollection(path, "Weir", "by the river")
        // the shape list, opened from the drawer's shapes entry (16)
        MainMap.drawerEntry(map, 16); idle()
        // The drawer entry only starts an activity; the shape list is built from that intent.
        val started = shadowOf(map).nextStartedActivity
        assertEquals(ShapeListFragmentActivity::class.java.name, started.component!!.className)
        val shapes = Robolectric.buildActivity(ShapeListFragmentActivity::class.java, started).setup().get()
        idle()
        val frag = shapes.supportFragmentManager.findFragmentByTag("frg") as ShapeListFragment
        shapeAction(frag, "Weir", 201) // edit name
        // The rename dialog is a child of the list fragment, and single fails if none or several
        // are open.
        val names = frag.childFragmentManager.fragments.filterIsInstance<EnterMultiTextDialogFragment>().single()
        @Suppress("UNCHECKED_CAST")
        val inputs = EnterMultiTextDialogFragment::class.java.getDeclaredField("inputs").apply { isAccessible = true }.get(names) as List<EditText>
        inputs[0].setText("Old weir")
        (names.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // The store is checked, not only the list, so the new name must have been saved.
        assertEquals("Old weir", ShapeStore.getInstance(app).getShapesById(longArrayOf(id)).single().label)

        shapeAction(frag, "Old weir", 2) // delete
        assertTrue(ShapeStore.getInstance(app).getShapesById(longArrayOf(id)).isEmpty())
        // Deleting must remove the shape from the list's rows as well as from the store.
        assertTrue((0 until frag.listView.count).none { (frag.listView.getItemAtPosition(it) as TrackPoint).label == "Old weir" })
    }

    @Test
    fun theMapsPrintEntryHandsTheMapToThePrintFramework() {
        val map = MainMap.open()
        // The job list lives in the shadow's companion and outlives each test, so it is emptied
        // before printing.
        PrintSpooler.jobs.clear()
        // The print starts from its menu id, the same path a menu tap takes.
        shadowOf(map).clickMenuItem(1001)
        idle()
        // single checks that exactly one job was handed over, then compares its name with the
        // print title.
        assertEquals(map.getString(res.StringRes.PRINT_TITLE), PrintSpooler.jobs.single().first)
    }

    @Test
    fun theMapSavedAsAnImageIsAPngOfTheMapThatCanBeShared() {
        val map = MainMap.open()
        MainMap.pickMenu(map, R.string.save_map_image)
        // The choice dialog shows once the image is written, so the file is looked for only after
        // that.
        MainMap.idleUntil { map.supportFragmentManager.fragments.any { it is ListChoiceDialogFragment } }
        // The shared directory must hold exactly one PNG.
        val png = SharedFileHelper.getSharedDir(map).listFiles()!!.single { it.name.endsWith(".png") }
        val bmp = android.graphics.BitmapFactory.decodeFile(png.path)
        // The image has the map view's width.
        assertEquals((map.mapView as android.view.View).width, bmp.width)
        // The dialog's answer goes straight to the activity. The send intent sits inside the
        // started chooser intent as EXTRA_INTENT.
        map.onChoiceSelected(323, 1, null) // the dialog's "Share image"
        val share = shadowOf(map).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith(png.name))
    }

    /** The map saved as an image while the map has no size (not laid out yet): a message instead of a file, and the
     *  screen may turn again. */
    @Test
    fun theMapSavedAsAnImageBeforeItHasASizeEndsInAMessage() {
        val map = MainMap.open()
        val mv = map.mapView as View
        // A layout width of 0 leaves the view with no width after the next layout, as the
        // assertion below confirms.
        mv.layoutParams = mv.layoutParams.apply { width = 0 }
        mv.requestLayout(); idle()
        assertEquals(0, mv.width)
        // Toasts are reset, so one left over from opening the map cannot pass the check.
        org.robolectric.shadows.ShadowToast.reset()
        MainMap.pickMenu(map, R.string.save_map_image); idle()
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertTrue(map.supportFragmentManager.fragments.none { it is ListChoiceDialogFragment })
        // After the failed save the requested orientation must be unspecified again, leaving the
        // screen free to turn.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, map.requestedOrientation)
    }

    @Test
    fun theUtmGridSwitchedOnDrawsTheZoneBordersOnTheMainMap() {
        // the grid settings stored before the map starts (its style screen writes these keys)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cb_gridoverlay_enabled", true)
            .putString("list_gridoverlay_type", "utm").putInt("pref_gridoverlay_line_color", 0xff123456.toInt())
            .putInt("map.lat", 48_000_000).putInt("map.lon", 10_000_000).putInt("map.zoom", 5).commit()
        val map = MainMap.open()
        val mv = map.getMapView()
        val lines = ArrayList<FloatArray>() // the grid's lines (its colour) a draw of the map makes
        // The canvas records only lines in the grid's stored colour, so lines drawn by other
        // overlays in other colours are not counted.
        val canvas = object : Canvas(Bitmap.createBitmap(mv.width, mv.height, Bitmap.Config.ARGB_8888)) {
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) {
                if (paint.color == 0xff123456.toInt()) lines.add(floatArrayOf(x0, y0, x1, y1))
            }
        }
        // Each round clears the lines and draws again until one draw yields grid lines, since the
        // map may need more looper work before the grid shows.
        MainMap.idleUntil(400, 20) { lines.clear(); mv.draw(canvas); lines.isNotEmpty() }
        // the UTM zones' borders, every 6 degrees of longitude, that lie in the view, at the x where the map projects them
        val box = mv.computeVisibleBoundingBox(BoundingBox())
        // Borders lie at every multiple of 6 from -180 to 180. Only those strictly between the
        // view's west and east are expected; a view from 7.5 to 13.2 expects just 12.
        val expected = (-30..30).map { it * 6.0 }.filter { it > box.west && it < box.east }
            .map { mv.projectLatLon(box.center().latitude, it, FloatPoint(), true)!!.x }
        assertTrue(expected.isNotEmpty())
        // Only near-vertical segments, whose ends differ by less than half a pixel in x, that
        // reach into the view's height count as borders.
        val shown = lines.filter { abs(it[0] - it[2]) < 0.5f && maxOf(it[1], it[3]) > 0 && minOf(it[1], it[3]) < mv.height }
        // The rounded x values of the drawn borders must give exactly as many distinct lines as
        // expected borders.
        assertEquals(expected.size, shown.map { Math.round(it[0]) }.distinct().size)
        // Each expected x needs a drawn border within one pixel of it.
        expected.forEach { x -> assertTrue("no border at x=$x", shown.any { abs(it[0] - x) < 1f }) }
    }

    @Test
    fun theShapeImportsMapShowsItsCentreInTheChosenCoordinateFormat() {
        // The UTM format is stored before the map opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_def_coord_format", "pref_def_coords_utm").commit()
        MainMap.open()
        val geojson = File(app.cacheDir, "trail.geojson").apply { writeText(
            """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{"name":"Trail"},"geometry":{"type":"LineString","coordinates":[[11.2,48.4],[11.3,48.45]]}}]}""") }
        // The import screen receives the GeoJSON file as its intent data.
        val import = Robolectric.buildActivity(ImportShapesActivity::class.java, Intent(app, ImportShapesActivity::class.java).setData(Uri.fromFile(geojson))).setup().get()
        val preview = import.supportFragmentManager.fragments.filterIsInstance<TileMapPreviewFragment>().single()
        val mv = preview.getMapView(0)
        // The preview's map has no size until laid out, so the test waits for a width.
        MainMap.idleUntil(100, 20) { mv.width > 0 }
        val t = SystemClock.uptimeMillis() // a finger drags the preview map, a second one touches it (the events its callback gets)
        (mv as View).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        // The second finger goes down at index 1, 60 px right of and below the first, so the
        // action is ACTION_POINTER_DOWN with index 1 shifted into place.
        val fingers = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val at = Array(2) { MotionEvent.PointerCoords().apply { x = 40f + 60 * it; y = 30f + 60 * it } }
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            2, fingers, at, 0, 0, 1f, 1f, 0, 0, 0, 0)); idle()
        // The expected text is the UTM formatter's output for the map's centre after the gestures,
        // so the label must follow the drag.
        val centre = mv.resolveMapCenter(GeoPoint())
        val shown = preview.requireView().findViewById<TextView>(ResourceIds.tvCenterCoords).text.toString()
        assertEquals(UtmMgrsConverter().format(centre.latitude, centre.longitude), shown)
    }

    @Test
    fun theTrackReportsPageIsA4AndItsWeightedGroupsShareTheRoomBelowTheTitle() {
        // the report's page and groups as PdfReportGenerator builds them (its PDF document has no natives here)
        val info = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        // A PdfDocument.Page is built through its non-public constructor by reflection over a
        // plain Canvas.
        val pdfPage = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas()), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        val page = PageElement(pdfPage, PageElement.PageSize.A4Portrait).apply {
            // Right and bottom are set to the format's size, giving the 595 by 842 checked next.
            setRight(getPageFormat().getWidth()); setBottom(getPageFormat().getHeight()) }
        assertEquals(listOf(595, 842), listOf(page.getWidth(), page.getHeight())) // A4 in points
        val title = TextElement("Track").apply { setWidthSpec(ViewGroup.LayoutParams.MATCH_PARENT); setPaddingStart(21); setPaddingEnd(0); setMargin(0); setTextSize(21f) }
        page.add(title)
        // A full-width title spans 6 to 589, that is 6 in from each side of 595.
        assertEquals(listOf(6, 589), listOf(title.getLeft(), title.getRight())) // inside the page margin and its padding
        val main = GroupElement().apply { setMargin(32); setPaddingStart(0); setTotalWeight(10.0) }
        page.add(main)
        // The main group starts 3 below the title's bottom.
        assertEquals(title.getBottom() + 3, main.getTop())
        // Its height is 842 less the title's bottom, 6 and the gap of 3.
        assertEquals(842 - title.getBottom() - 6 - 3, main.getHeight())
        val map = GroupElement().apply { setHeightSpec(0); setWeight(3.5); setPaddingStart(0) }
        val charts = GroupElement().apply { setHeightSpec(0); setWeight(6.5) }
        main.add(map); main.add(charts)
        // each takes its weight's share of the group, less its paddings, plus the group's margin at the ends
        assertEquals(listOf(32, Math.round(main.getHeight() * 0.35 - 3 + 32).toInt()), listOf(map.getTop(), map.getHeight()))
        // A weight of 6.5 takes 0.65: for the same 700 that is 455 - 6 + 32 = 481. The charts
        // start 3 below the map.
        assertEquals(listOf(map.getBottom() + 3, Math.round(main.getHeight() * 0.65 - 6 + 32).toInt()), listOf(charts.getTop(), charts.getHeight()))
    }
}

/** The system's print spooler, absent under Robolectric: it keeps the jobs handed to it. */
@Implements(PrintManager::class)
class PrintSpooler {
    companion object {
        /**
         * Held in the companion, so jobs recorded by any shadow instance are read through the
         * class.
         */
        val jobs = ArrayList<Pair<String, PrintDocumentAdapter?>>()
    }

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        // Records only the name and adapter; nothing here runs the adapter's layout or write.
        jobs.add(printJobName to documentAdapter)
        // No job object is returned, so callers receive null.
        return null
    }
}
