/*
 * Drives the map app's screens and long-running jobs under Robolectric and checks what each one
 * starts, shows or stores. Taps go through the navigation drawer or menus, and the main looper is
 * then idled so that posted work runs before the assertions read the result. A small HTTP server
 * on the loopback address serves map files and slow tiles, so downloads run against real sockets.
 * The download tests bind or start their services by hand, because Robolectric only records
 * started services. Shared stores, system properties and shadow state carry over between tests, so
 * several tests clear what they read first.
 */
package com.miberen.mapapp

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.ListView
import androidx.preference.PreferenceManager
import androidx.test.platform.app.InstrumentationRegistry
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.dialog2.AlertDialogFragment
import app.dialog2.RouteListFragment
import com.miberen.mapapp.download.ADownloadService
import org.robolectric.shadows.ShadowNetworkInfo
import app.bulkdownload.BulkDownloadStore
import app.bulkdownload.LayerDatabase
import com.sun.net.httpserver.HttpServer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import geo2.BoundingBox
import java.net.InetAddress
import java.io.File
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import org.junit.Assert.assertArrayEquals
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

/** The map screen's remaining jobs, the legend page, Mapsforge map downloads and cancelling a long-running task. */
@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {

    /**
     * A getter rather than a stored value, so each access fetches the application of the test now
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Taps the entry [id] of the map's navigation drawer. */
    private fun drawerEntry(map: MainMapActivity, id: Int) {
        // The drawer's click handling posts its work, so the looper is idled right after;
        // otherwise nextStartedActivity would still be null.
        MainMap.drawerEntry(map, id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each drawer entry opens what its label names; the route list stays reachable through the trip master's route choice. */
    @Test
    fun eachDrawerEntryOpensWhatItsLabelNames() {
        // Each drawer label is clicked on its own and the activity it started is read at once,
        // because shadowOf(app).nextStartedActivity removes the intent it returns.
        val map = MainMap.open()
        val drawer = map.getNavigationDrawer().requireView().findViewById<ListView>(R.id.navframe_listview)
        // Returns the intent the tap started, or null when the entry opened nothing, as the layers
        // entry does.
        fun open(label: Int): Intent? {
            // single() fails the test when no drawer item, or more than one, carries the label's
            // text, so an entry dropped or doubled from the drawer shows up here.
            val pos = (0 until drawer.adapter.count).single { (drawer.adapter.getItem(it) as NavigationDrawerFragment.NavigationItem).title == app.getString(label) }
            // The item's real view is built through the adapter so that performItemClick gets the
            // same view and position a touch would deliver.
            drawer.performItemClick(drawer.adapter.getView(pos, null, drawer), pos, 0)
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedActivity
        }
        val screens = mapOf(R.string.tracking to TripMasterActivity::class.java, R.string.waypoints to WaypointListFragmentActivity::class.java,
            R.string.tracks to com.miberen.mapapp.lists.TrackListActivity::class.java, R.string.shapes to com.miberen.mapapp.shapes.ShapeListFragmentActivity::class.java,
            R.string.menu_settings_mapview to ManageLayersListFragmentActivity::class.java, R.string.settings to com.miberen.mapapp.prefs.V11OptionsActivity::class.java,
            R.string.helpManager to CachedMapsListFragmentActivity::class.java, R.string.help to HelpActivity::class.java)
        // mapValues keeps the label keys, so the comparison below shows exactly which label
        // started the wrong class, or null when it started nothing.
        val started = screens.mapValues { (label, _) -> open(label)?.component?.className }
        assertEquals(screens.mapValues { it.value.name }, started)
        assertEquals("com.miberen.view.tracks", open(R.string.tracks_on_map)!!.getStringExtra("com.miberen.view.what"))
        // Layers starts no activity: it adds the "layerToggle" fragment to the map itself, which
        // the next assertion checks.
        assertNull(open(R.string.layers))
        assertTrue(map.supportFragmentManager.findFragmentByTag("layerToggle") != null)

        val lm = app.getSystemService(LocationManager::class.java)
        // GPS is marked as enabled before the trip master is built, so the activity sees an
        // enabled provider from its first lifecycle call.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // setup() runs create, start and resume, so the menu can be clicked right away.
        val tm = Robolectric.buildActivity(TripMasterActivity::class.java, Intent(app, TripMasterActivity::class.java)).setup().get()
        shadowOf(tm).clickMenuItem(R.id.OPT_RECORD_START) // record: first the route to follow
        shadowOf(Looper.getMainLooper()).idle()
        val routes = tm.supportFragmentManager.fragments.filterIsInstance<RouteListFragment>().single()
        val toList = routes.requireView().findViewById<android.widget.Button>(ViewIds.bt_route_list)
        // A button that only exists is not enough: it must be shown, laid out with a height above
        // zero and carry a label, or the user could not reach the route list through it.
        assertTrue(toList.isShown && toList.height > 0 && toList.text.isNotEmpty())
        toList.performClick()
        assertEquals(P2PRouteListFragmentActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** The waypoint list and the offline maps, opened from the drawer while they hold nothing, say so. */
    @Test
    fun theWaypointListAndTheOfflineMapsSayWhenTheyHoldNothing() {
        val map = MainMap.open()
        // the stores outlive the other tests of this class
        WaypointStore.get(app).getDatabase().execSQL("delete from waypoints")
        // Every stored bulk download is deleted by id, so the offline maps screen opens with an
        // empty store.
        BulkDownloadStore.getInstance(app).let { store -> store.queryAll(null, null)!!.forEach { store.deleteById(it.id) } }
        val list = MainMap.waypointList(map)
        assertEquals("No waypoints", MainMap.shown(list.tvEmpty).text.toString())
        drawerEntry(map, 10)
        // The activity is built from the intent the drawer entry just started, so it gets the same
        // extras a real launch would give it.
        val offline = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The list is filled by background work, so the looper is idled until the empty text is in
        // place.
        MainMap.idleUntil(40)
        MainMap.shown(MainMap.allViews(offline.window.decorView).filterIsInstance<android.widget.TextView>().single { it.text.toString() == "No offline maps stored" })
    }

    /**
     * The drawer entry must start the legend activity, and its WebView must load the legend page
     * from the app's assets.
     */
    @Test
    fun theDrawersMapInfoEntryOpensTheLegendPageOnAPhone() {
        val map = MainMap.open()
        drawerEntry(map, 11)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MapLegendWebviewActivity::class.java.name, next.component!!.className)
        val legend = Robolectric.buildActivity(MapLegendWebviewActivity::class.java, next).setup().get()
        // Robolectric's WebView loads nothing, so the last URL handed to loadUrl is the only proof
        // of what the page shows.
        assertEquals("file:///android_asset/legend.html", shadowOf(legend.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    /**
     * PrintSpooler records every print job the help screen hands over, together with its name and
     * document adapter, instead of passing it to a printer.
     */
    @Test
    @Config(shadows = [PrintSpooler::class])
    fun theHelpsPrintEntryHandsTheHelpPdfToThePrintFramework() {
        val map = MainMap.open()
        drawerEntry(map, 17)
        val help = Robolectric.buildActivity(HelpActivity::class.java, MainMap.startedIntent(HelpActivity::class.java)).setup().get()
        // Jobs from earlier tests are cleared first, so single() below sees only the job started
        // by this menu click.
        PrintSpooler.jobs.clear()
        shadowOf(help).clickMenuItem(4)
        // The print job is started asynchronously, so the looper is idled until it has been
        // recorded.
        MainMap.idleUntil { PrintSpooler.jobs.isNotEmpty() }
        val (name, adapter) = PrintSpooler.jobs.single()
        assertEquals(help.getString(StringRes.helpDocumentTitle), name)
        // the printer gets the shipped help PDF
        val printed = File(help.cacheDir, "printed.pdf")
        // The adapter writes into a descriptor opened read-write on a cache file; use closes it
        // before the file is read back, so the comparison sees every byte written.
        ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use {
            adapter!!.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        // A byte-for-byte match with the asset help/help.pdf: the adapter passes the PDF through
        // as it is, with no change of size or content.
        assertArrayEquals(help.assets.open("help/help.pdf").readBytes(), printed.readBytes())
    }

    /**
     * Opening the tutorial stores its version in the preferences; each tap on the hint view moves
     * to the next hint until the fragment is removed.
     */
    @Test
    fun theTutorialShowsItsHintsTapByTapAndEndsWithTheFreeVersionsWord() {
        val map = MainMap.open()
        drawerEntry(map, 12)
        val tutorial = map.supportFragmentManager.findFragmentByTag("tutorial") as TutorialFragment
        // The default of 0 is what a fresh install reads, so a 2 here shows the tutorial recorded
        // that it has been seen.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("pres.tut.version", 0))
        assertEquals(app.getString(StringRes.R1), tutorial.requireView().findViewById<android.widget.TextView>(ViewIds.V7).text.toString())
        val hints = tutorial.requireView().findViewById<com.miberen.mapapp.ui.TutorialView>(ViewIds.x6)
        // the hint's bubble spans at least half the screen, wide enough for its words
        assertTrue(hints.isShown && ReflectionHelpers.callInstanceMethod<Int>(hints, "getTextWidth") >= hints.width / 2)
        // At most 20 taps, so a tutorial that never closes ends the loop, and the range check
        // below then fails it.
        var taps = 0
        while (map.supportFragmentManager.findFragmentByTag("tutorial") != null && taps < 20) {
            // Only an ACTION_UP is sent, at 10,10; the hint view advances on the lifting of the
            // finger, without a matching press.
            hints.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
            shadowOf(Looper.getMainLooper()).idle()
            taps++
        }
        // intro, zoom controls and the closing word at least, each one tap
        assertTrue("$taps taps", taps in 3..19)
        assertNull(map.supportFragmentManager.findFragmentByTag("tutorial"))
    }

    /**
     * Shows a waypoint, a recorded track and a route on the map, then rebuilds the activity from
     * its saved state and checks that all three overlays hold the same ids.
     */
    @Test
    fun theShownWaypointsTrackAndRouteComeBackAfterARotation() {
        val act = MainMap.open()
        val store = WaypointStore.getInstance(app)
        // insertWaypointRow returns the new row's id, and findWaypoint reads it back, so the map
        // gets the waypoint as stored.
        val wp = store.findWaypoint(store.insertWaypointRow(geo2.NamedLocation("Hut", 46.0, 7.0, 0L)))!!
        act.displayWaypoints(listOf(wp))
        val db = TrackDatabase.getInstance(app)
        // Three points 0.01° of latitude apart, about 1.1 km each, one minute apart, so the saved
        // track has a real length and duration.
        for (k in 0 until 3) db.addRecordedPoint(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.0 + k * 0.01; longitude = 11.0; time = 1_800_000_000_000L + k * 60_000 }, 1f, 0f)
        val id = db.saveRecordedTrack(geo2.TrackInfo("Lake walk", null, null))
        TrackDatabase.showTracks(act, longArrayOf(id))
        // showTracks starts an intent aimed at the map; since the map is already open, it is
        // delivered through onNewIntent, which is protected and so called by reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(act, "onNewIntent", ClassParameter.from(Intent::class.java, shadowOf(app).nextStartedActivity))
        // Track and route overlays are filled in the background; the looper is idled until the ids
        // appear, for up to 200 rounds.
        MainMap.idleUntil(200) { act.overlayManager.getTrackOverlay()?.getTrackIds() != null }
        val route = RouteDatabase.getOrCompute(app).insertRoute(geo2.RouteInfo("Ridge walk"), listOf(geo2.GeoPoint(47.0, 11.0), geo2.GeoPoint(47.01, 11.01)))
        // The route is shown through the same view intent the app uses: "com.miberen.view.route"
        // as the kind and the route ids as a long array.
        ReflectionHelpers.callInstanceMethod<Unit>(act, "onNewIntent", ClassParameter.from(Intent::class.java, Intent(app, MainMapActivity::class.java)
            .putExtra("com.miberen.view.what", "com.miberen.view.route").putExtra("routeIds", longArrayOf(route))))
        MainMap.idleUntil(200) { act.overlayManager.getRouteOverlay()?.getTrackIds()?.isNotEmpty() == true }
        // a rotation: the activity saves its state and a new one is made from it
        val state = Bundle()
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(act, state)
        // The new activity gets the old one's intent as well as its state, so only the saved
        // bundle can explain the three overlays coming back.
        val again = Robolectric.buildActivity(MainMapActivity::class.java, act.intent).setup(state).get()
        MainMap.idleUntil(200) { again.overlayManager.getWaypointOverlay()?.getWaypoints()?.isNotEmpty() == true }
        assertEquals(listOf("Hut"), again.overlayManager.getWaypointOverlay()!!.getWaypoints().map { it.label })
        assertEquals(listOf(id), again.overlayManager.getTrackOverlay()!!.getTrackIds()!!.toList())
        assertEquals(listOf(route), again.overlayManager.getRouteOverlay()!!.getTrackIds())
        // Being filled is not enough: the route overlay must also be attached to the map view
        // again, or nothing would be drawn.
        assertTrue(again.overlayManager.getRouteOverlay()!! in again.mapView.mapOverlays)
    }

    /** A file host and tile server on 127.0.0.1: "maps/…" serves [mapFile], "tiles/…" a tile after [tileDelayMs]. */
    private fun localHost(mapFile: ByteArray = ByteArray(0), tileDelayMs: Long = 0): String {
        // Port 0 lets the system pick a free port, and the returned URL is built from the port
        // actually bound, so parallel or repeated runs do not collide.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Four threads let several tile requests wait out their delay at the same time.
        s.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
        s.createContext("/") { ex ->
            val body = if (ex.requestURI.path.startsWith("/maps/")) mapFile else { Thread.sleep(tileDelayMs); ByteArray(300) }
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        // The URL ends with "/", so callers append "maps/" or "tiles/" directly.
        return "http://127.0.0.1:${s.address.port}/"
    }

    /** Opens the Mapsforge maps' index page (the web API names it: [host]/maps/) and answers "download" for its link [name]. */
    private fun pickMapOnIndexPage(host: String, name: String): BrowseMapsforgeMapsFragmentActivity {
        // The index page's address is taken from the web API's "mf_idx" layer entry, so pointing
        // it at host/maps/ keeps the browser screen on the local server.
        WebApiStub.layers["mf_idx"] = WebApiStub.tileServer(host + "maps/")
        // the tool menu's entry is gated (flag 32) in the free version: the job begins behind it, on its screen
        val browse = Robolectric.buildActivity(BrowseMapsforgeMapsFragmentActivity::class.java).setup().get()
        MainMap.idleUntil(200) { browse.supportFragmentManager.fragments.any { it is WebDownloadFragment } }
        val web = browse.supportFragmentManager.fragments.filterIsInstance<WebDownloadFragment>().single().requireView() as WebView
        assertEquals(host + "maps/", shadowOf(web).lastLoadedUrl)
        // a tap on the page's link to a .map file asks first
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, host + "maps/" + name))
        MainMap.idleUntil(200) { browse.supportFragmentManager.findFragmentByTag("dialog") is AlertDialogFragment }
        val ask = browse.supportFragmentManager.findFragmentByTag("dialog") as AlertDialogFragment
        (ask.dialog as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait ends when the "dialog" tag no longer holds this very dialog, removed or
        // replaced, so a refusal dialog shown in its place also ends it.
        MainMap.idleUntil(200) { browse.supportFragmentManager.findFragmentByTag("dialog") !== ask }
        return browse
    }

    /**
     * A getter, so each test shadows the ConnectivityManager of its own application.
     */
    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @Test
    fun aMapsforgeMapLinkedOnTheIndexPageIsDownloadedAndOpensTheAddMapScreen() {
        MainMap.open()
        // An unmetered Wi-Fi connection is made the active network, the case in which the download
        // is allowed.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val service = Robolectric.buildService(ADownloadService::class.java).create().get()
        val bind = Intent(app, ADownloadService::class.java)
        // bindService calls for this intent get the service built above and its binder, so the app
        // talks to that one instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, ADownloadService::class.java), service.onBind(bind))
        // The bytes repeat every 251, a prime, so byte 251 is 0 again and byte 252 is 1; a copy
        // that is cut short, shifted or doubled by a buffer fails contentEquals.
        val map = ByteArray(50_000) { (it % 251).toByte() }
        pickMapOnIndexPage(localHost(map), "tyrol.map")
        // the download service fetches it into the data folder's mapsforge folder
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == ADownloadService::class.java.name }
        // Robolectric only records startService, so the recorded intent is handed to the service
        // by hand.
        service.onStartCommand(start, 0, 1)
        val file = java.io.File(BrowseMapsforgeMapsFragmentActivity.getMapsforgeDir(app), "tyrol.map")
        var added: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first one seen is kept in
        // added rather than read again.
        MainMap.idleUntil(200) { added = added ?: shadowOf(app).nextStartedActivity; added != null }
        assertEquals(AddLocalRenderedMapActivity::class.java.name, added!!.component!!.className)
        assertEquals(file.absolutePath, added!!.getStringExtra("fpath"))
        // The file must hold all 50,000 bytes exactly as served, not just exist under the
        // mapsforge folder.
        assertTrue(map.contentEquals(file.readBytes()))
    }

    @Test
    fun onAMeteredNetworkTheMapDownloadIsRefusedWithItsReason() {
        MainMap.open()
        // A mobile connection is active this time; the test expects the app to count it as metered
        // and refuse to download.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val browse = pickMapOnIndexPage(localHost(ByteArray(10)), "alps.map")
        val alert = browse.supportFragmentManager.findFragmentByTag("dialog") as AlertDialogFragment
        assertEquals(app.getString(res.StringRes.no_download_on_metered_network), alert.requireArguments().getString("msg"))
        // Drains every recorded service start; none may be the download service, so the refusal
        // stops the job before it starts.
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component!!.className == ADownloadService::class.java.name })
    }

    /**
     * actions[0] is the first action of the running task's notification; sending its PendingIntent
     * must stop the download.
     */
    @Test
    fun theStopActionOfTheTaskNotificationCancelsABulkDownloadAndRecordsItAsCancelled() =
        slowDownloadStoppedBy { running -> running.actions[0].actionIntent.send() }

    /**
     * The broadcast reports that no connectivity is left, and the download must stop on it just as
     * on the stop action.
     */
    @Test
    fun aBulkDownloadStopsWhenTheNetworkGoes() = slowDownloadStoppedBy {
        app.sendBroadcast(Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
    }

    /** A slow bulk download on the task service, stopped by [stop] once its notification shows: recorded as cancelled. */
    private fun slowDownloadStoppedBy(stop: (android.app.Notification) -> Unit) {
        MainMap.open()
        MainMap.bindTaskService()
        // Each tile waits 200 ms, so the download is still running when the stop arrives.
        val host = localHost(tileDelayMs = 200)
        System.setProperty("mapapp.nominatim.url", host.removeSuffix("/"))
        val layer = CustomTileCacheInfo().apply {
            // A tile layer with zooms 0 to 18 and 256-pixel tiles whose URL points at the local
            // server's tiles/ path.
            initialize(app, CustomTileCacheInfo.TileCacheConfig("osm", host + "tiles/", null, "Slow", "Slow", ".png", null, 0, 18, 256, true, false), null)
        }
        val db = LayerDatabase.getInstance(app)
        val stored = db.loadLayer(app, db.insertTileServerLayer(app, layer, true, false, null)!!.id)!!
        val start = BulkDownloadStore.BulkDownload().apply {
            // A 2° by 2° area over zooms 5 to 10, far more tiles than the slow server can deliver
            // before the stop.
            tcId = stored.layerId; tcClassName = stored.javaClass.name; bbox = BoundingBox(48.0, 12.0, 46.0, 10.0); fromZoom = 5; toZoom = 10; scale = 1f
        }
        // The progress screen starts the download given in its "toStart_blDlInfo" extra.
        Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java,
            Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", start)).setup()
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The task's running notification is the one that carries actions, since the stop action
        // is attached to it.
        val running = { nm.allNotifications.firstOrNull { it.actions?.isNotEmpty() == true } }
        MainMap.idleUntil(200) { running() != null }
        stop(running()!!)
        val store = BulkDownloadStore.getInstance(app)
        val row = { store.queryAll(null, null)!!.singleOrNull { it.tcId == stored.layerId } }
        // The store's row for this layer may appear only after the job has ended, so the wait is
        // longer here.
        MainMap.idleUntil(800) { row() != null }
        // the task's last word in its notification
        val cancelled = app.getString(StringRes.cancelled)
        MainMap.idleUntil(200) { nm.allNotifications.any { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() == cancelled } }
        assertTrue(nm.allNotifications.any { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString() == cancelled })
        // Fewer files fetched than planned shows the job ended through the stop, not because it
        // finished; the message shows both counts.
        assertTrue("${row()!!.filesDl} of ${row()!!.filesOverall}", row()!!.filesDl < row()!!.filesOverall)
        // The property is cleared so that later tests do not send their requests to this test's
        // server.
        System.clearProperty("mapapp.nominatim.url")
    }
}
