/*
 * Robolectric tests drive the waypoint features through the app's real activities, fragments and
 * dialogs, then check the outcome in the waypoint store, the route database, started intents or
 * drawn pixels. Each test opens the map with MainMap.open, empties the shared store with
 * emptyStore and inserts the rows it needs. It then works the UI by clicking views, menu items and
 * dialog buttons. Background work posts back to the main looper, so idleUntil is called after each
 * step that queues work. The helpers openList and select build on each other: openList waits for
 * rows and select taps a row to enter the selection mode whose menu the tests then trigger.
 */
package com.miberen.mapapp

import app.bulkdownload.RouteDatabase
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ViewSwitcher
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.bulkdownload.WaypointStore
import app.dialog2.IconPickerDialog
import app.dialog2.EditWaypointDialog

import com.google.android.material.floatingactionbutton.FloatingActionButton
import geo2.NamedLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.core.content.FileProvider
import app.dialog2.FolderSelectDialogFragment
import app.dialog2.NameInputDialog
import app.geo.PhotoHelper
import geo2.StoredItem
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The waypoint jobs: edit with icon and photo, the list's folders and sharing, stops, the free limit. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [SpinnerAsOnDevice::class]) // the coordinates screen's spinners as on a device
class WaypointJobsTest {

    /**
     * A getter, so each use reads the application Robolectric created for the running test instead
     * of keeping a reference.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [done] holds (background work posts back to it), at most ~5 s. */
    private fun idleUntil(done: () -> Boolean = { false }) = MainMap.idleUntil(60, 100, done)

    /** waypoints.db outlives a test (one store per process): each test starts with the rows it writes. */
    private fun emptyStore(): WaypointStore =
        WaypointStore.get(app).also { it.getDatabase().execSQL("delete from waypoints"); it.getDatabase().execSQL("delete from wp_photos") }

    /** FileProvider keeps its folders per authority for the whole process; each test's app has its own data folder (a fresh device). */
    @Before
    fun freshSharedFilesProvider() = MainMap.freshSharedFilesProvider()

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns; the tests pass it intents that the code under test itself started.
     */
    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** The waypoint list as the map's drawer opens it (entry 2). */
    private fun openList(map: MainMapActivity): WaypointListFragment {
        val frag = MainMap.waypointList(map)
        // The list loads asynchronously, so this waits for rows; callers must insert at least one
        // waypoint first or the wait only ends at its limit.
        idleUntil { frag.listView.count > 0 }
        return frag.also { MainMap.shown(it.listView) }
    }

    /** Taps the row labelled [label] (it starts the selection mode) and returns the mode. */
    private fun select(frag: WaypointListFragment, label: String): ActionMode {
        val list = frag.listView
        // first throws if no row has that label, so a misspelled or missing label fails the test
        // here.
        val pos = (0 until list.count).first { (list.getItemAtPosition(it) as NamedLocation).label == label }
        // The row view is built from the adapter and passed to performItemClick; idleUntil { true
        // } then runs what the click queued.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, list.getItemIdAtPosition(pos)); idleUntil { true }
        // getDeclaredField sees only fields declared by MultiSelectListFragment itself, so the
        // field is looked up on that class, not on the subclass; the cast fails if the tap started
        // no mode.
        return MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as ActionMode
    }

    /** Waypoints deleted as the list deletes them (WaypointStore.deleteAll) leave the map that shows them. */
    @Test
    fun aDeletedWaypointLeavesTheMap() {
        val map = MainMap.open()
        val store = emptyStore()
        // The id from insertWaypointRow is read back so wp carries the stored id that deleteAll
        // needs.
        val wp = store.findWaypoint(store.insertWaypointRow(NamedLocation("Hut", 46.0, 7.0, 0L)))!!
        map.displayWaypoints(listOf(wp))
        // The waypoint must be on the overlay first; otherwise the empty check below would pass
        // without anything being removed.
        idleUntil { map.overlayManager.getWaypointOverlay()?.getWaypoints()?.isNotEmpty() == true }
        // The map is not called here: the removal has to reach the overlay from the store alone.
        store.deleteAll(longArrayOf(wp.id))
        idleUntil { map.overlayManager.getWaypointOverlay()!!.getWaypoints().isEmpty() }
        // If the wait above ran out with the waypoint still on the overlay, this assert fails.
        assertEquals(emptyList<NamedLocation>(), map.overlayManager.getWaypointOverlay()!!.getWaypoints())
    }

    /** A small JPEG offered by another app's document provider. */
    private fun pickedPhoto(): Uri {
        val f = File(app.cacheDir, "summit.jpg")
        // A blank 40 x 30 bitmap saved as JPEG at quality 90 is enough for a readable image file.
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Registers ImportJobsTest's provider under the authority "picked.files", so content URIs
        // with that authority resolve.
        Robolectric.setupContentProvider(ImportJobsTest.PickedFiles::class.java, "picked.files")
        val uri = Uri.parse("content://picked.files" + f.absolutePath)
        // Each open of the URI gets a new stream over the same file, so the photo can be read more
        // than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        return uri
    }

    /**
     * Round trip: name, description, icon and a picked photo are saved from the editor and then
     * shown again when the editor reopens.
     */
    @Test
    fun aWaypointEditedFromTheListKeepsItsNameIconAndPhotoWhenReopened() {
        val map = MainMap.open()
        val store = emptyStore()
        val id = store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        select(openList(map), "Hut").menu.performIdentifierAction(201, 0) // rename/edit of one waypoint
        // nextStartedActivity removes the intent from the queue, so a later call sees only newer
        // starts.
        val edit = start(EditWaypointActivity::class.java, shadowOf(app).nextStartedActivity)
        edit.findViewById<EditText>(ViewIds.et_wp_name).setText("Alpine hut")
        edit.findViewById<EditText>(ViewIds.et_wp_description).setText("open in summer")
        edit.findViewById<View>(ViewIds.button_wp_icon).performClick(); idleUntil { true }
        val picker = edit.supportFragmentManager.fragments.filterIsInstance<IconPickerDialog>().single()
        // Without a measure and layout the RecyclerView binds no view holders and the lookup below
        // would return null; 500 and 800 passed raw act as UNSPECIFIED measure specs carrying
        // those sizes.
        val icons = picker.dialog!!.findViewById<RecyclerView>(ResourceIds.recyclerview).apply { measure(500, 800); layout(0, 0, 500, 800) }
        icons.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<View>(ViewIds.iv_icon).performClick()
        // All photo-related permissions are granted in advance, so the photo button starts its
        // chooser instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        edit.findViewById<FloatingActionButton>(ViewIds.mnu_take_photo).performClick()
        val chooser = shadowOf(edit).nextStartedActivityForResult
        // The chooser's result is delivered back with the picked photo's URI as its data, as
        // another app would return it.
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(pickedPhoto()))
        // The photo fragment tagged "vpFrag" appears only once the picked image has been taken in.
        idleUntil { edit.supportFragmentManager.findFragmentByTag("vpFrag") != null }
        shadowOf(edit).clickMenuItem(1609) // the confirm item
        // Saving finishes the activity, so waiting for isFinishing waits for the save to complete.
        idleUntil { edit.isFinishing }
        val row = store.findWaypoint(id)!!
        // The store keeps the description in label2 and the icon code in rank.
        assertEquals(listOf("Alpine hut", "open in summer", IconFactory.typesFor(IconFactory.MarkerCategory.Waypoint)[3].code), listOf(row.label, row.label2, row.rank))
        // single() fails unless exactly one photo row is stored for the waypoint; its fPath names
        // the file the store recorded.
        val photo = File(store.findPhotos(id).single().fPath)
        assertTrue(photo.length() > 0)
        // A new editor opened only by "wpId" must rebuild everything from the store.
        val again = start(EditWaypointActivity::class.java, Intent(app, EditWaypointActivity::class.java).putExtra("wpId", id))
        idleUntil { true }
        assertEquals("Alpine hut", again.findViewById<EditText>(ViewIds.et_wp_name).text.toString())
        val shown = again.supportFragmentManager.findFragmentByTag("vpFrag")!!.requireArguments().getString("photo_uri")
        // The shown photo is addressed through PhotoHelper's share URI for the stored file, not
        // through the picked URI.
        assertEquals(PhotoHelper.getShareUri(app, photo).toString(), shown)
    }

    /** Starts the add-waypoints mode and taps its save button, which opens the editor for the map centre (if the limit allows). */
    private fun tapWaypointModeSave(map: MainMapActivity) {
        // idleUntil lets the mode's buttons be added before the root view is searched.
        map.mapController.startAddWaypoints(); idleUntil { true }
        val root = map.getRootView()
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<FloatingActionButton>().last().performClick()
        // Runs what the click queued, such as showing the editor dialog.
        idleUntil { true }
    }

    /** Saves the map centre in the add-waypoints mode: the mode's save button, then OK in the editor (if it opens). */
    private fun saveFromWaypointMode(map: MainMapActivity) {
        tapWaypointModeSave(map)
        // firstOrNull: once the limit is reached no editor opens, and the OK click is skipped.
        map.supportFragmentManager.fragments.filterIsInstance<EditWaypointDialog>().firstOrNull()?.let {
            (it.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idleUntil { true }
    }

    /** The editor's folder: a folder picked and then given up for the top level again ("-") leaves the waypoint at the top level. */
    @Test
    fun aWaypointWhoseFolderIsPickedAndPutBackIsSavedAtTheTopLevel() {
        val map = MainMap.open()
        val store = emptyStore()
        // enabled = true stores the row as a folder, which the editor's folder spinner then
        // offers.
        store.insertWaypointRow(NamedLocation("Trips", 47.0, 11.0, 0L).apply { enabled = true }) // a folder
        tapWaypointModeSave(map)
        val editor = map.supportFragmentManager.fragments.filterIsInstance<EditWaypointDialog>().single()
        val folders = MainMap.shown(editor.dialog!!.findViewById<android.widget.Spinner>(ResourceIds.sp_folder))
        // each pick as the spinner tells it to its listener: the folder, then the top level again
        fun pick(label: String) = (0 until folders.count).first { (folders.getItemAtPosition(it) as StoredItem).label == label }
            .let { folders.onItemSelectedListener!!.onItemSelected(folders, null, it, folders.getItemIdAtPosition(it)) }
        // Calling the listener directly reproduces what a user's choices deliver, in order: first
        // "Trips", then "-".
        pick("Trips"); pick("-")
        (editor.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleUntil { true }
        assertEquals(-1L, store.queryWaypoints("itemType = ?", arrayOf("0")).single().lastUsed)
    }

    /**
     * Nine rows inserted directly plus one saved from the map make ten; a second save from the map
     * must be refused.
     */
    @Test
    fun theFreeVersionStoresATenthWaypointButNotAnEleventh() {
        val map = MainMap.open()
        val store = emptyStore()
        // Latitudes 47.01 to 47.09, so no two rows share a place.
        for (i in 1..9) store.insertWaypointRow(NamedLocation("P$i", 47.0 + i / 100.0, 11.0, 0L))
        saveFromWaypointMode(map)
        assertEquals(10L, store.countAll())
        assertTrue(map.supportFragmentManager.fragments.none { it is UpgradeDialogFragment })
        // With ten rows stored, this save opens no editor and shows the upgrade reminder instead.
        saveFromWaypointMode(map)
        assertEquals(10L, store.countAll())
        val reminder = map.supportFragmentManager.fragments.filterIsInstance<UpgradeDialogFragment>().single()
        // The reminder's text is upgradeLimitTenMsg formatted with 10, passed in the fragment's
        // "msg" argument.
        assertEquals(map.getString(StringRes.upgradeLimitTenMsg, 10), reminder.requireArguments().getString("msg"))
    }

    @Test
    fun aWaypointMovedIntoANewFolderOfTheListLeavesTheTopLevel() {
        val map = MainMap.open()
        val store = emptyStore()
        val hut = store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        store.insertWaypointRow(NamedLocation("Summit", 47.42, 10.98, 0L))
        val frag = openList(map)
        shadowOf(frag.requireActivity()).clickMenuItem(120); idleUntil { true } // new folder
        // The name dialog may be attached to either fragment manager, so both are searched.
        val name = frag.childFragmentManager.fragments.plus(frag.parentFragmentManager.fragments).filterIsInstance<NameInputDialog>().single()
        name.dialog!!.findViewById<EditText>(ResourceIds.name_edit).setText("Trips")
        (name.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleUntil { true }
        // The new folder is the only row of itemType 1.
        val folder = store.queryWaypoints("itemType = ?", arrayOf("1")).single()
        select(frag, "Hut").menu.performIdentifierAction(202, 0); idleUntil { true } // move to folder
        val chooser = frag.childFragmentManager.fragments.plus(frag.parentFragmentManager.fragments).filterIsInstance<FolderSelectDialogFragment>().single()
        val folders = chooser.requireView().findViewById<ListView>(android.R.id.list)
        val pos = (0 until folders.count).first { (folders.getItemAtPosition(it) as StoredItem).label == "Trips" }
        // Passing 0 as the id is enough; the dialog goes by the position.
        folders.performItemClick(folders.adapter.getView(pos, null, folders), pos, 0)
        // The OK button must be shown and labelled before it is clicked.
        MainMap.shown(chooser.requireView().findViewById<android.widget.Button>(ResourceIds.bt_ok)).also { assertTrue(it.text.isNotEmpty()) }.performClick(); idleUntil { true }
        // Moving sets the waypoint's parent (lastUsed) to the new folder's id.
        assertEquals(folder.id, store.findWaypoint(hut)!!.lastUsed)
        // the list reloads on a background thread after the move
        val shown = { (0 until frag.listView.count).map { (frag.listView.getItemAtPosition(it) as NamedLocation).label }.toSet() }
        // Hut now lives inside Trips, so the top level shows only the folder and Summit.
        idleUntil { shown() == setOf("Trips", "Summit") }
        assertEquals(setOf("Trips", "Summit"), shown())
    }

    @Test
    fun aWaypointSharedAsTextFromTheListSendsItsNameAndMapLink() {
        val map = MainMap.open()
        emptyStore().insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        val frag = openList(map)
        select(frag, "Hut").menu.performIdentifierAction(5, 0); idleUntil { true } // share
        // Sharing opens DbItemsFragment in the activity's fragment manager, not the list's.
        val dlg = frag.requireActivity().supportFragmentManager.fragments.filterIsInstance<app.dialog2.DbItemsFragment>().single()
        dlg.requireView().findViewById<View>(ResourceIds.shareButton).performClick() // text, the format offered first
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The started intent is a chooser; the ACTION_SEND intent it carries is under
        // EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text starts with the name on its own line; the coordinates appear as the Double
        // strings "47.4" and "10.95", not "47.40".
        assertTrue(text, text.startsWith("Hut\n") && text.contains("https://maps.google.com/maps?q=47.4,10.95"))
    }

    @Test
    fun aRouteIsMadeFromTheWaypointsCheckedInTheList() {
        val map = MainMap.open()
        val store = emptyStore()
        store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        store.insertWaypointRow(NamedLocation("Summit", 47.42, 10.98, 0L))
        val frag = openList(map)
        // The first select starts the mode and the second adds Summit to it, so the route action
        // applies to both rows.
        select(frag, "Hut"); select(frag, "Summit").menu.performIdentifierAction(15, 0) // create route
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(P2PRouteListFragmentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        val db = RouteDatabase.getOrCompute(app)
        // The route just made is the one with the highest id.
        val route = db.queryRoutes(null, null, null, null).maxBy { it.id }
        // The order of the checked rows is not fixed, so either label is accepted.
        assertTrue(route.label, route.label == "Hut - Summit" || route.label == "Summit - Hut")
        // The route holds exactly the two waypoints' latitudes, 47.40 and 47.42.
        assertEquals(setOf(47.40, 47.42), db.getRoutePoints(route.id)!!.map { it.latitude }.toSet())
    }

    /** The waypoint list, holding one waypoint (Hut), opens its "from coordinates" screen; the screen and the store. */
    private fun coordinateEntry(): Pair<AddWaypointFromCoordinatesActivity, WaypointStore> {
        val map = MainMap.open()
        val store = emptyStore()
        store.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        shadowOf(openList(map).requireActivity()).clickMenuItem(105)       // the list's "from coordinates"
        // The activity is built from the intent the menu item started, and is returned together
        // with the store that holds Hut.
        return start(AddWaypointFromCoordinatesActivity::class.java, shadowOf(app).nextStartedActivity).also { idleUntil { true } } to store
    }

    /** The coordinates' map preview rings the parsed point light inside a wider dark ring (CrosshairOverlay2), so it shows on any map. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xxhdpi")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun theParsedPointIsRingedLightInsideDarkOnThePreview() {
        val (act, _) = coordinateEntry()
        act.findViewById<EditText>(R.id.lat_edittext).setText("47.4")
        act.findViewById<EditText>(R.id.lon_edittext).setText("11.5")
        val parse = act.findViewById<View>(R.id.act_add_wp_parse_btn)
        // The parse button is selected once a point has been parsed.
        parse.performClick(); idleUntil { parse.isSelected }
        val map = (act.supportFragmentManager.findFragmentById(R.id.tile_map_preview) as TileMapPreviewFragment).getMapView(0)
        idleUntil { map.isShown }   // the result, map included, is revealed by an animation
        MainMap.shown(map)
        val frame = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        // Drawing the map into a bitmap lets single pixels be read; NATIVE graphics mode makes
        // real pixels.
        map.draw(android.graphics.Canvas(frame))
        // along the diagonal from the point: the ring's radius is 4 dp (12 px), the light ring 2 dp wide, the dark one 4 dp
        fun red(distance: Double) = frame.getPixel((map.width / 2 + distance / Math.sqrt(2.0)).toInt(), (map.height / 2 - distance / Math.sqrt(2.0)).toInt()) shr 16 and 0xff
        // shr 16 and 0xff takes the red byte of an ARGB pixel, e.g. 0xFFC8C8C8 gives 0xC8; at 12
        // px (4 dp at xxhdpi's factor 3) it must be bright.
        assertTrue("light ring ${red(12.0)}", red(12.0) > 0xb0)
        // 16.5 px lies past the light ring but within the wider dark one, so red must be low
        // there.
        assertTrue("dark outline ${red(16.5)}", red(16.5) < 0x60)
    }

    @Test
    fun coordinatesThatDoNotParseShowTheCodesErrorAndSaveNothing() {
        val (act, store) = coordinateEntry()
        // MainMap.shown hands back the latitude field, so its error can be read after each parse.
        val lat = MainMap.shown(act.findViewById<EditText>(R.id.lat_edittext))
        act.findViewById<EditText>(R.id.lon_edittext).setText("11.5")
        val parse = act.findViewById<View>(R.id.act_add_wp_parse_btn)
        // Each pair is a typed latitude and the error it must raise: out of range, not a number,
        // empty.
        for ((typed, error) in listOf("91" to R.string.err_out_of_range, "4x.5" to R.string.err_invalid_value, "" to R.string.err_empty_field)) {
            lat.setText(typed)
            // If the first click had parsed the value, the second would save it; with a parse
            // error both must leave the store unchanged.
            parse.performClick(); parse.performClick(); idleUntil { true }   // a second click would save a parsed point
            // The typed value is the assert message, so a failure names the case.
            assertEquals(typed, act.getString(error), lat.error?.toString())
            // A failed parse leaves the button unselected and opens no name dialog.
            assertTrue(!parse.isSelected && act.supportFragmentManager.fragments.none { it is app.dialog2.EnterMultiTextDialogFragment })
        }
        val formats = act.findViewById<android.widget.Spinner>(R.id.coord_format_spinner)
        // Position 4 switches the screen to its MGRS field.
        formats.onItemSelectedListener!!.onItemSelected(formats, null, 4, 4L)   // MGRS chosen
        act.findViewById<EditText>(R.id.mgrs_edittext).setText("33U no grid")
        parse.performClick(); idleUntil { true }
        // An MGRS error uses res.StringRes.invalidValue, a different resource from
        // err_invalid_value above.
        assertEquals(act.getString(res.StringRes.invalidValue), act.findViewById<EditText>(R.id.mgrs_edittext).error?.toString())
        // Only Hut remains, so no attempt saved anything.
        assertEquals(1L, store.countAll())
    }

    @Test
    fun degreesMinutesSecondsWestOfGreenwichWithZeroDegreesAreSavedWest() {
        val (act, store) = coordinateEntry()
        val formats = act.findViewById<android.widget.Spinner>(R.id.coord_format_spinner)
        formats.onItemSelectedListener!!.onItemSelected(formats, null, 2, 2L)   // degrees, minutes, seconds
        for ((id, typed) in listOf(R.id.lat_deg_edittext to "51", R.id.lat_min_edittext to "28", R.id.lat_sec_edittext to "40.1",
                R.id.lon_deg_edittext to "0", R.id.lon_min_edittext to "7", R.id.lon_sec_edittext to "28.6"))
            act.findViewById<EditText>(id).setText(typed)
        val westToggle = act.findViewById<android.widget.ToggleButton>(R.id.deg_min_sec_lon_ew_tb)
        // performClick flips the toggle, so it is clicked only when not yet on W.
        if (!westToggle.isChecked) westToggle.performClick()                 // W
        val parse = act.findViewById<View>(R.id.act_add_wp_parse_btn)
        parse.performClick(); idleUntil { parse.isSelected }
        // A second click on a parsed point saves, which opens the name dialog.
        parse.performClick(); idleUntil { true }                              // save: the name dialog
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<app.dialog2.EnterMultiTextDialogFragment>().single()
        (dlg.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Finds the new waypoint, leaving out Hut and any folders.
        val stored = { store.queryWaypoints("itemType = ? AND name != ?", arrayOf("0", "Hut")) }
        idleUntil { stored().isNotEmpty() } // stored on a background thread
        val saved = stored().single()
        // 51 + 28/60 + 40.1/3600 = 51 + 0.466667 + 0.011139 = 51.477806.
        assertEquals(51 + 28 / 60.0 + 40.1 / 3600, saved.latitude, 1e-6)
        // 7/60 + 28.6/3600 = 0.124611; with 0 degrees the sign can come only from the W toggle.
        assertEquals(-(7 / 60.0 + 28.6 / 3600), saved.longitude, 1e-6)      // -0.12461, not +0.12461
    }

    @Test
    fun aNewWaypointIsNamedByTheFirstFreeNumberOrTheFallbackOnceAllAreTaken() {
        val map = MainMap.open()
        val store = emptyStore()
        // " 002 " has spaces around it and still counts as taken, so the first free number is 003.
        for (n in listOf("001", " 002 ", "004")) store.insertWaypointRow(NamedLocation(n, 47.0, 11.0, 0L))
        saveFromWaypointMode(map)
        // Selection "1" matches all rows; names are trimmed before comparing.
        assertEquals(listOf("001", "002", "003", "004"), store.queryWaypoints("1", arrayOf()).map { it.label.trim() }.sorted())
        val db = store.getDatabase()
        db.beginTransaction()
        // "%03d" pads, e.g. 5 becomes "005"; with 001 to 004 this leaves every name from 001 to
        // 998 taken.
        for (i in 5..998) db.execSQL("insert into waypoints (name, lat, lon) values (?, 47, 11)", arrayOf(String.format("%03d", i)))
        db.setTransactionSuccessful(); db.endTransaction()
        // With those names taken, nextUniqueName returns the fallback it was given unchanged.
        assertEquals("Waypoint", store.nextUniqueName("Waypoint"))
    }

    @Test
    fun aVersion3WaypointDatabaseIsUpgradedKeepingItsRows() {
        // Closes the shared store, so the next get opens the file written below.
        WaypointStore.closeDatabase()
        val file = app.getDatabasePath("waypoints.db").apply { parentFile!!.mkdirs() }
        // Removes any database left by an earlier test, journal files included.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(file)
        // version 3: the columns that no upgrade step adds
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE waypoints (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT NOT NULL,desc TEXT,icon INTEGER,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,zoom INTEGER,alt DOUBLE,acc FLOAT,timestamp INTEGER,source INTEGER DEFAULT 0);")
            old.execSQL("INSERT INTO waypoints (name, desc, lat, lon, timestamp) VALUES (?, ?, ?, ?, ?)", arrayOf<Any>("Hut", "old", 47.4, 10.95, 1_700_000_000_000L))
            // Stamping user version 3 makes opening the store run its upgrade steps from 3.
            old.version = 3
        }
        val store = WaypointStore.get(app)
        // The upgrade ends at version 14.
        assertEquals(14, store.getDatabase().version)
        val columns = store.getDatabase().rawQuery("PRAGMA table_info(waypoints)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toSet() }
        assertEquals(setOf("_id", "name", "desc", "icon", "lat", "lon", "zoom", "hasAlt", "alt", "acc", "timestamp", "tags", "isPinned",
            "autostop", "source", "itemType", "parentId", "global_id"), columns)
        // single(): the old row must survive as one top-level waypoint.
        val hut = store.queryWaypoints("itemType = ?", arrayOf("0")).single()   // a waypoint at the top level, not a folder
        assertEquals(listOf<Any?>("Hut", "old", 47.4, 10.95), listOf(hut.label, hut.label2, hut.latitude, hut.longitude))
        assertEquals(0L, store.countAutostop())                        // -1 if the column were missing
        // Querying photos for the old row must work once the upgrade is done.
        assertTrue(store.findPhotos(hut.id).isEmpty())
    }
}
