/*
 * Drives the app under Robolectric the way a person on a device would, so that the job tests share
 * one path into each screen. launch points system properties at the local tile and web-API
 * servers, binds TrackingService, starts the launcher and settles the main looper. open adds the
 * preconditions under which the launcher moves on to the main map, then builds that map from the
 * intent the launcher started. The fresh* helpers use reflection to reset process-wide caches, so
 * an earlier test's Application is not reused; they must run before the code that first reads
 * those caches. The other helpers pump the main looper, find views, menus and list rows, and tap
 * them.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import app.bulkdownload.LayerDatabase
import com.miberen.mapapp.lrt.LongRunningTaskService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.TimeUnit

/** Starts the program from its launcher on a test device, as a user does; the tests of each job begin here. */
object MainMap {
    /**
     * Read on every use, because Robolectric makes a new Application for each test and a stored
     * value would keep the first one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The view-model factory keeps the first test's Application; each test's own one is used (a device has one). */
    fun freshViewModelFactory() {
        // Sets the private static _instance of AndroidViewModelFactory to null by reflection, so
        // the next factory request builds one for the current Application; it throws
        // NoSuchFieldException if that field is absent.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Launches the manifest's launcher activity on a device whose services bind as Robolectric hands them. */
    fun launch(): FragmentActivity {
        // Must run before any activity asks for view models, or their factory would still hold the
        // previous test's Application.
        freshViewModelFactory()
        System.setProperty("mapapp.osm.url", TileServerStub.start()) // no test reaches the internet for tiles
        // the built-in layers ask the app's web API (a stand-in) for their tile server: the stand-in tile server
        System.setProperty("mapapp.webapi.url", WebApiStub.start())
        // Set only when defaultLayer is null, so a test can prepare a different default layer
        // before calling launch.
        if (WebApiStub.defaultLayer == null) WebApiStub.defaultLayer = WebApiStub.tileServer(TileServerStub.tileBaseUrl, ".png")
        // The service is created directly, and its binder is registered below, so a bindService
        // call with this intent from any activity connects to this one instance.
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        val serviceIntent = Intent(app, TrackingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, TrackingService::class.java), service.onBind(serviceIntent))
        // The !! fails the test if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start, resume and visible before settle runs
        // the work it posted.
        val act = Robolectric.buildActivity(MapAppStartActivity2::class.java, intent).setup().get()
        settle(act)
        return act
    }

    /** Runs the main looper until the activity finishes (it does so after starting the next) or shows an alert. */
    fun settle(act: FragmentActivity) {
        // At most 100 rounds with 50 ms sleeps, about 5 s; if neither condition appears the loop
        // just ends, and the caller's own asserts decide the outcome.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (act.isFinishing ||
                act.supportFragmentManager.fragments.any { it is app.dialog2.AlertDialogFragment }) return
            // The sleep lets background threads post their results back before the next idle.
            Thread.sleep(50)
        }
    }

    /** The long-running-task service (the screens' deletes, file walks and downloads) binds as Robolectric hands it to them. */
    fun bindTaskService() {
        // Unlike launch, this keeps no reference to the service instance; only its binder is
        // handed to bindService callers.
        val intent = Intent(app, LongRunningTaskService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, LongRunningTaskService::class.java),
            Robolectric.buildService(LongRunningTaskService::class.java).create().get().onBind(intent))
    }

    /** Runs the main looper (its clock moved on by [stepMs] a round) until the screen [cls] is started (screens started before it are passed over); its intent. */
    fun startedIntent(cls: Class<*>, stepMs: Long = 20): Intent {
        // Each round pops one intent from the shadow's queue of started activities, so intents for
        // other screens are consumed and dropped; with stepMs 20 the clock moves at most 2000 ms
        // over 100 rounds.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
            val next = shadowOf(app).nextStartedActivity
            if (next?.component?.className == cls.name) return next
            // Sleeps only when nothing was started, so a backlog of earlier started screens is
            // drained without delay.
            if (next == null) Thread.sleep(50)
        }
        // The latest toast's text goes in the message, so a failure also shows what the app last
        // displayed when the screen was not started.
        throw AssertionError("${cls.simpleName} not started; toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
    }

    /** Runs the main looper (its clock moved on by [stepMs] a round when given) until [done] or [tries] rounds; true if done. */
    fun idleUntil(tries: Int = 100, stepMs: Long = 0, done: () -> Boolean = { false }): Boolean {
        // With the defaults, done is never true, so the call always runs all 100 rounds and
        // returns false after about 2.5 s of sleeps; callers use this as a plain wait.
        repeat(tries) {
            // A positive stepMs advances the looper clock so that delayed posts and animations
            // come due; with 0, only tasks that are already due run.
            if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
            else shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(25)
        }
        return false
    }

    /** Licence accepted, room on disk and the store app present: the launcher opens the main map (free version). */
    fun open(): MainMapActivity {
        // commit() rather than apply(), so the value is written before the launcher reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lic.accepted", true).commit()
        // Registers stats for "/" with half of its blocks free and available, so a free-space
        // check on that path sees room.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000)
        StoreApp.install(app)
        launch()
        // The launcher started MainMapActivity while it settled; this pops that intent, so the map
        // is built with the extras the launcher gave it.
        val next = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(MainMapActivity::class.java, next).setup().get()
    }

    /** A [LazyValue] singleton is one per process; it is made anew (by [cls]'s private context constructor) for the next test's application, as on a fresh device. */
    fun freshSingleton(holder: LazyValue<*>, cls: Class<*>) {
        // Throws NoSuchMethodException if cls has no constructor that takes just a Context.
        val ctor = cls.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
        // With value cleared, the next access calls creator again; the replaced creator then
        // builds a new instance for the context passed at that time.
        LazyValue::class.java.getDeclaredField("value").apply { isAccessible = true }.set(holder, null)
        LazyValue::class.java.getDeclaredField("creator").apply { isAccessible = true }.set(holder, { ctx: Any? -> ctor.newInstance(ctx) })
    }

    /** layers.db is one per process (LazyValue); each test's application gets its own, as on a fresh device. */
    fun freshLayerDatabase() = freshSingleton(LayerDatabase.Companion, LayerDatabase::class.java)

    /** FileProvider keeps its folders per authority for the whole process; each test's app has its own data folder (a fresh device). */
    fun freshSharedFilesProvider() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // With sCache cleared, the next lookup for this authority builds its folder list again
        // from the provider's meta-data, which GET_META_DATA loads here; the !! fails if the
        // manifest has no provider with this authority.
        val declared = app.packageManager.resolveContentProvider("com.miberen.mapapp.SharedFilesProvider", android.content.pm.PackageManager.GET_META_DATA)!!
        // create(declared) hands the manifest's ProviderInfo, with that meta-data, to the new
        // provider.
        Robolectric.buildContentProvider(androidx.core.content.FileProvider::class.java).create(declared)
    }

    /** Pauses and resumes [main] (as the return from a wizard does) and draws its map until the stand-in tile server
     *  is asked for a tile under [path]; true if it is. */
    fun resumedMapFetches(main: MainMapActivity, path: String): Boolean {
        // Cleared first, so only requests made after the resume count.
        TileServerStub.requests.clear()
        // Pause comes before resume, the order the platform uses when the activity returns to the
        // front.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main)
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main)
        val map = main.getMapView()
        // The offscreen bitmap takes the map's own size; createBitmap throws if the map has not
        // been laid out and has a width or height of zero.
        val frame = android.graphics.Bitmap.createBitmap(map.width, map.height, android.graphics.Bitmap.Config.ARGB_8888)
        // Up to 400 rounds with the clock moved 20 ms each, which is 8 s of looper time; each
        // round draws the map so its layer asks for the tiles in view, then looks for a request
        // that starts with path.
        return idleUntil(400, 20) { map.draw(android.graphics.Canvas(frame)); TileServerStub.requests.any { it.startsWith(path) } }
    }

    /** How many pixels of [bmp] have the colour [rgb] (0xRRGGBB), each channel within [tolerance]. */
    fun countPixels(bmp: android.graphics.Bitmap, rgb: Int, tolerance: Int = 0): Int {
        // getPixels fills the array row by row with ARGB ints.
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // Shifts of 0, 8 and 16 compare blue, green and red, and alpha is ignored. For rgb
        // 0x336699 with tolerance 1, pixel 0xFF346698 counts: red 0x34 against 0x33, green equal,
        // blue 0x98 against 0x99.
        return px.count { p -> (0..16 step 8).all { kotlin.math.abs((p shr it and 0xff) - (rgb shr it and 0xff)) <= tolerance } }
    }

    /** A tile folder layer in layers.db, as the local folder wizard stores it (test data). */
    fun localLayer(ctx: Context, name: String): LayerDatabase.LayerInfo {
        // A single 8-byte file of zeros at 3/4/2.png gives the folder one tile file in the
        // zoom/x/y layout.
        val dir = File(ctx.filesDir, name).apply { File(this, "3/4").mkdirs(); File(this, "3/4/2.png").writeBytes(ByteArray(8)) }
        val layer = LocalTileCacheLayer()
        // The layer is initialised over the folder just made, before it is inserted, so the stored
        // row describes that folder.
        layer.initialize(ctx, TiledMapLayer.LayerConfig("", name, dir.absolutePath, ".png", 3, 3, 256, true, false), null)
        // The !! fails the test if insertLocalCacheLayer returns null.
        return LayerDatabase.getInstance(ctx).insertLocalCacheLayer(ctx, layer, dir)!!
    }

    /** [v] as a user sees it: shown (it and its parents visible, in a window) and laid out with a size; else the test fails. */
    fun <T : android.view.View> shown(v: T): T {
        // One idle runs the pending layout pass, so width and height are set before the check.
        shadowOf(Looper.getMainLooper()).idle() // the next frame lays the screen out
        // getResourceEntryName throws for a view whose id it cannot resolve; runCatching then
        // falls back to the class name for the failure message.
        val name = runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault(v.javaClass.simpleName) // the platform's own ids have no name here
        org.junit.Assert.assertTrue("$name not shown with a size: ${v.width}x${v.height}, shown ${v.isShown}",
            v.isShown && v.width > 0 && v.height > 0)
        return v
    }

    /** Taps the entry [id] of [map]'s navigation drawer. */
    fun drawerEntry(map: MainMapActivity, id: Int) {
        // The drawer's list lives in the navigation drawer fragment's view, and requireView throws
        // if that fragment has no view yet.
        val drawer = map.getNavigationDrawer().requireView().findViewById<android.widget.ListView>(R.id.navframe_listview)
        // Entries are matched by NavigationItem id rather than by position; first throws
        // NoSuchElementException when no entry has that id.
        val entry = (0 until drawer.adapter.count).first { (drawer.adapter.getItem(it) as NavigationDrawerFragment.NavigationItem).id == id }
        // getView makes a fresh row view, so the item click listener receives a view of that row,
        // its position and the id 0.
        drawer.performItemClick(drawer.adapter.getView(entry, null, drawer), entry, 0)
    }

    /** The label that its row shows before the value view [v], shown with a size. */
    fun labelBeside(v: android.view.View): String =
        shown((v.parent as android.view.ViewGroup).getChildAt(0) as android.widget.TextView).text.toString()

    /** Picks the map's overflow menu entry with the given title, as a tap on it does. */
    fun pickMenu(act: MainMapActivity, title: Int) {
        // The shadow's options menu is the one the activity built; titles are compared as strings
        // against the current resources.
        val menu = shadowOf(act).optionsMenu
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == act.getString(title) }
        // The assert fails when the activity does not report handling the item.
        org.junit.Assert.assertTrue(act.onOptionsItemSelected(item))
        // Idling runs whatever the selection posted, such as showing a mode's bar.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pre-order and depth-first: each view comes before its children, and children come in index
     * order.
     */
    fun allViews(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    /** Chooses an item of the running action mode's menu (in its bar or its overflow), as a tap on it does. */
    fun chooseModeItem(act: FragmentActivity, id: Int) {
        // Items in the mode's bar and in its overflow are both reached through the
        // ActionMenuView's menu, so performIdentifierAction also works for items not shown as
        // buttons; first throws if no menu holds the id.
        allViews(act.window.decorView).filterIsInstance<androidx.appcompat.widget.ActionMenuView>().first { it.menu.findItem(id) != null }
            .menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the rows labelled [labels] of a list fragment (the first starts its selection mode) and returns the mode. */
    fun select(frag: MultiSelectListFragment, vararg labels: String): androidx.appcompat.view.ActionMode {
        val list = frag.listView
        for (label in labels) {
            // Rows are matched by the label of their StoredItem, and first throws if no row has
            // that label.
            val pos = (0 until list.count).first { (list.getItemAtPosition(it) as geo2.StoredItem).label == label }
            // idleUntil { true } idles the looper once and returns, so each tap's posted work runs
            // before the next tap.
            list.performItemClick(list.adapter.getView(pos, null, list), pos, list.getItemIdAtPosition(pos)); idleUntil { true }
        }
        // Reads the fragment's private actionMode field; the cast to a non-null ActionMode fails
        // if no mode was started.
        return MultiSelectListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(frag) as androidx.appcompat.view.ActionMode
    }

    /** The waypoint list as the map's drawer opens it (entry 2). */
    fun waypointList(map: MainMapActivity): WaypointListFragment {
        // Taps the drawer entry with id 2; idleUntil(40) has no condition, so it always runs all
        // 40 rounds, about 1 s of sleeps.
        drawerEntry(map, 2); idleUntil(40)
        // The drawer started WaypointListFragmentActivity; its intent is popped and the activity
        // is built from it.
        val act = Robolectric.buildActivity(WaypointListFragmentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        idleUntil(40)
        // The activity holds its list fragment under the tag "frg", and the cast fails if that
        // fragment is absent or of another type.
        return act.supportFragmentManager.findFragmentByTag("frg") as WaypointListFragment
    }

    /** The waypoint list as the map's drawer opens it (entry 2), with the rows labelled [labels] selected. */
    fun waypointListWithSelection(map: MainMapActivity, vararg labels: String): Pair<WaypointListFragmentActivity, androidx.appcompat.view.ActionMode> {
        val frag = waypointList(map)
        // Rows can arrive after the screen is built, so this waits up to 80 rounds for the list to
        // have any, because select needs them already present.
        idleUntil(80) { frag.listView.count > 0 }
        return frag.requireActivity() as WaypointListFragmentActivity to select(frag, *labels)
    }
}
