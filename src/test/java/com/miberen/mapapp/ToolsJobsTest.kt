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

/** The jobs of the map tools (issue 12): shapes, print, map image. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintSpooler::class])
class ToolsJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper while the screens' coroutines work off it. */
    private fun idle(rounds: Int = 40) { MainMap.idleUntil(rounds) }

    /** Selects the row [label] of the shape list and runs the action [actionId] of its action mode. */
    private fun shapeAction(frag: ShapeListFragment, label: String, actionId: Int) {
        val list = frag.listView
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as TrackPoint).label == label }
        list.performItemClick(list.adapter.getView(row, null, list), row, list.getItemIdAtPosition(row)); idle()
        val mode = MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
        mode.menu.performIdentifierAction(actionId, 0); idle()
    }

    @Test
    fun aMeasuredPathSavedAsAShapeIsRenamedAndDeletedInTheShapeList() {
        val map = MainMap.open()
        // a measured path saved as a shape, as the measure mode's "save as shape" (OptionItems, action 10) stores it
        val path = GeoObjectHelper.createPolylineGroup(map, listOf(GeoPoint(48.0, 11.0), GeoPoint(48.1, 11.1)))
        val id = ShapeStore.getInstance(app).saveFeatureCollection(path, "Weir", "by the river")
        // the shape list, opened from the drawer's shapes entry (16)
        val drawer = map.getNavigationDrawer().requireView().findViewById<android.widget.ListView>(R.id.navframe_listview)
        val entry = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as NavigationDrawerFragment.NavigationItem).id == 16 }
        drawer.performItemClick(drawer.adapter.getView(entry, null, drawer), entry, 0); idle()
        val started = shadowOf(map).nextStartedActivity
        assertEquals(ShapeListFragmentActivity::class.java.name, started.component!!.className)
        val shapes = Robolectric.buildActivity(ShapeListFragmentActivity::class.java, started).setup().get()
        idle()
        val frag = shapes.supportFragmentManager.findFragmentByTag("frg") as ShapeListFragment
        shapeAction(frag, "Weir", 201) // edit name
        val names = frag.childFragmentManager.fragments.filterIsInstance<EnterMultiTextDialogFragment>().single()
        @Suppress("UNCHECKED_CAST")
        val inputs = EnterMultiTextDialogFragment::class.java.getDeclaredField("inputs").apply { isAccessible = true }.get(names) as List<EditText>
        inputs[0].setText("Old weir")
        (names.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Old weir", ShapeStore.getInstance(app).getShapesById(longArrayOf(id)).single().label)

        shapeAction(frag, "Old weir", 2) // delete
        assertTrue(ShapeStore.getInstance(app).getShapesById(longArrayOf(id)).isEmpty())
        assertTrue((0 until frag.listView.count).none { (frag.listView.getItemAtPosition(it) as TrackPoint).label == "Old weir" })
    }

    @Test
    fun theMapsPrintEntryHandsTheMapToThePrintFramework() {
        val map = MainMap.open()
        PrintSpooler.jobs.clear()
        shadowOf(map).clickMenuItem(1001)
        idle()
        assertEquals(map.getString(res.StringRes.PRINT_TITLE), PrintSpooler.jobs.single().first)
    }

    @Test
    fun theMapSavedAsAnImageIsAPngOfTheMapThatCanBeShared() {
        val map = MainMap.open()
        MainMap.pickMenu(map, R.string.save_map_image)
        MainMap.idleUntil { map.supportFragmentManager.fragments.any { it is ListChoiceDialogFragment } }
        val png = SharedFileHelper.getSharedDir(map).listFiles()!!.single { it.name.endsWith(".png") }
        val bmp = android.graphics.BitmapFactory.decodeFile(png.path)
        assertEquals((map.mapView as android.view.View).width, bmp.width)
        map.onChoiceSelected(323, 1, null) // the dialog's "Share image"
        val share = shadowOf(map).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString().endsWith(png.name))
    }
}

/** The system's print spooler, absent under Robolectric: it keeps the jobs handed to it. */
@Implements(PrintManager::class)
class PrintSpooler {
    companion object {
        val jobs = ArrayList<Pair<String, PrintDocumentAdapter?>>()
    }

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(printJobName to documentAdapter)
        return null
    }
}
