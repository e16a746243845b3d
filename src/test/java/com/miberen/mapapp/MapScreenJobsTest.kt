package com.miberen.mapapp

import app.overlay.LocationOverlay2
import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.SwitchPreferenceCompat
import com.miberen.mapapp.prefs.V11DatafieldsPreferenceActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import app.bulkdownload.RouteDatabase
import app.bulkdownload.TrackDatabase
import app.bulkdownload.WaypointStore
import app.overlay.CrosshairOverlay
import app.overlay.ScaleBarOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The map screen's jobs: the map of the layer last chosen, its online tiles, the overlays. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val lm get() = app.getSystemService(LocationManager::class.java)

    @Before
    fun tileServer() {
        // the built-in OpenStreetMap layer fetches its tiles from the stand-in tile server
        System.setProperty("mapapp.osm.url", TileServerStub.start())
        TileServerStub.requests.clear()
    }

    @After
    fun noTileServer() {
        System.clearProperty("mapapp.osm.url")
        System.clearProperty("mapapp.webapi.url")
    }

    /** Draws the map until the tile threads have delivered what it asked for; returns the picture. */
    private fun draw(map: ScreenTileMapView2): Bitmap {
        val bmp = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        repeat(30) {
            map.draw(Canvas(bmp))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        map.draw(Canvas(bmp))
        return bmp
    }

    /** Runs the main looper (and lets the service's worker thread run) until [done] or about 5 s. */
    private fun settle(done: () -> Boolean) = MainMap.idleUntil(done = done)

    /** The tile file of the built-in layer under the cache root. */
    private fun cachedTile(z: Int, x: Int, y: Int) = File(AppHelper.getDataRootDir(app), "tilecache/OsmMapnik/$z/$x/$y.png")

    @Test
    fun theMapShowsTheLayerLastChosenWithTilesFromTheTileServer() {
        val map = MainMap.open().mapView
        val layer = map.tiledMapLayer!!
        assertEquals(layer.layerId, prefs.getLong("map.layer.id", -1))
        val bmp = draw(map)
        // at zoom 3 around 0°/0° tile 3/4/4 lies right below and right of the centre
        assertEquals(3, map.zoomLevel)
        assertTrue(TileServerStub.requests.toString(), TileServerStub.requests.contains("/tiles/3/4/4.png"))
        assertTrue(cachedTile(3, 4, 4).length() > 0)
        assertTrue(MainMap.countPixels(bmp, TileServerStub.colorOf(3, 4, 4)) > 10_000)
    }

    @Test
    fun withTheTilesInTheDiskCacheTheMapDrawsThemAndFetchesNothing() {
        // an earlier session left all 64 tiles of zoom 3 in the cache (each drawn like tile 9/9/9)
        for (x in 0 until 8) for (y in 0 until 8) {
            cachedTile(3, x, y).apply { parentFile!!.mkdirs() }.writeBytes(TileServerStub.tilePng(9, 9, 9))
        }
        val bmp = draw(MainMap.open().mapView)
        assertTrue(MainMap.countPixels(bmp, TileServerStub.colorOf(9, 9, 9)) > 40_000)
        assertEquals(emptyList<String>(), TileServerStub.requests.toList())
    }

    @Test
    fun theOverlaysFollowTheirPreferencesAndLocateMeShowsTheOwnLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val act = MainMap.open()
        val map = act.mapView
        assertTrue(map.viewOverlays.any { it is CrosshairOverlay } && map.viewOverlays.any { it is ScaleBarOverlay })
        assertFalse(map.mapOverlays.any { it is GridOverlay })
        prefs.edit().putBoolean("cb_gridoverlay_enabled", true).commit()
        assertTrue(map.mapOverlays.any { it is GridOverlay })
        prefs.edit().putBoolean("cb_gridoverlay_enabled", false).commit()
        assertFalse(map.mapOverlays.any { it is GridOverlay })
        // locate me: the tracking service's fix from the location manager becomes the location overlay's
        settle { act.trackingService != null }
        act.trackingService!!.startLocateMe()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5; longitude = 13.4; accuracy = 5f; time = System.currentTimeMillis()
        })
        settle { act.overlayManager.getLocationOverlay()?.getLocation() != null }
        assertEquals(52.5, act.overlayManager.getLocationOverlay()!!.getLocation()!!.latitude, 1e-6)
    }

    /** The map's point label (overlay 24): the distance and bearing from the own location show while they are asked for
     *  and leave the label once they are not. */
    @Test
    fun thePointLabelShowsTheDistanceAndBearingOnlyWhileAskedFor() {
        val act = MainMap.open()
        val label = act.overlayManager.getOverlay(24) as LocationOverlay2
        label.restoreState(act, android.os.Bundle().apply { putParcelable("pt", geo2.NamedLocation("Hut", 47.4, 10.95, 0L)) }, "pt")
        val callout = LocationOverlay2::class.java.getDeclaredField("calloutLabel").apply { isAccessible = true }.get(label) as com.miberen.mapapp.ui.TextLabel2
        val here = Location("gps").apply { latitude = 47.3; longitude = 10.9 }
        label.applyLocation(here, true, true)
        assertTrue(callout.text, callout.text!!.contains(act.getString(R.string.dist_east_1)))
        label.applyLocation(here, false, false)
        assertEquals("Hut", callout.text)
    }

    /** The layout's toolbar is the action bar (none of the window's above it): the title, and the drawer button that
     *  opens the navigation drawer. */
    @Test
    fun theToolbarIsTheActionBarAndItsDrawerButtonOpensTheNavigationDrawer() {
        val act = MainMap.open()
        assertNull(act.findViewById<View>(androidx.appcompat.R.id.action_bar_container))
        assertEquals(act.getString(R.string.app_name), act.toolbar.title)
        val button = (0 until act.toolbar.childCount).map { act.toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        assertTrue(button.isShown && button.width > 0)
        button.performClick()
        // the drawer slides in as the screen is drawn
        val drawer = act.findViewById<DrawerLayout>(R.id.drawerLayout)
        val screen = act.window.decorView
        val frame = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        assertTrue(MainMap.idleUntil(100, 20) { screen.draw(Canvas(frame)); drawer.isDrawerOpen(GravityCompat.END) })
    }

    /** On-map data fields: switched on for locate me in the settings' data fields screen, they show over the map with the
     *  values of the tracking service while it locates; the end of a map mode (measure) hides them. */
    @Test
    fun theDataFieldsSwitchedOnForLocateMeShowItsValuesOverTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val act = MainMap.open()
        act.openOptions()
        val settings = Robolectric.buildActivity(V11OptionsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        (settings.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat).findPreference<Preference>("prefs_v11datafieldspreference")!!.performClick()
        val screen = Robolectric.buildActivity(V11DatafieldsPreferenceActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        (screen.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat).findPreference<SwitchPreferenceCompat>("cb.df.locate_me")!!.performClick()
        settle { act.trackingService != null }
        act.trackingService!!.startLocateMe()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5; longitude = 13.4; accuracy = 5f; time = System.currentTimeMillis()
        })
        val fields = act.findViewById<OnMapDatafieldContainer>(R.id.mapDatafields)
        val texts = { MainMap.allViews(fields).filterIsInstance<TextView>().map { it.text.toString() } }
        assertTrue(MainMap.idleUntil(100, 200) { fields.isShown && fields.height > 0 && texts().any { it.startsWith("52.5") } })
        assertTrue(texts().toString(), texts().any { it.startsWith("52.5") && it.contains("13.4") }) // the coordinates field, from the service's fix
        MainMap.pickMenu(act, R.string.measure)
        act.findViewById<View>(androidx.appcompat.R.id.action_mode_close_button).performClick()
        assertEquals(View.GONE, fields.visibility)
    }

    /** Settings, colours and styles, grid style: the grid shown (lat/lon) and MGRS chosen as its type; the map draws the
     *  lines of the 100 km squares in place of the lat/lon grid's. */
    @Test
    fun anMgrsGridChosenInTheGridStyleIsDrawnOnTheMap() {
        val act = MainMap.open()
        act.mapView.centerOn(44.0, 9.0)
        assertTrue(act.mapView.applyZoomLevel(8))
        act.openOptions()
        val grid = openEntry(openEntry(started(), "prefs_v11colorsandstylespreference"), "prefs_grid_overlay_style")
        val style = grid.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single()
        style.findPreference<SwitchPreferenceCompat>("cb_gridoverlay_enabled")!!.performClick()
        val latLon = gridPixels(draw(act.mapView)) // the lat/lon grid, a line every 0.05° at this zoom
        val type = style.findPreference<ListPreference>("list_gridoverlay_type")!!
        assertEquals(listOf("Lat/lon", "UTM", "MGRS", "Proj4"), type.entries.map { it.toString() })
        type.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val choice = style.parentFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().single()
        val list = (choice.dialog as androidx.appcompat.app.AlertDialog).listView
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("mgrs", prefs.getString("list_gridoverlay_type", null))
        val overlay = act.mapView.mapOverlays.filterIsInstance<GridOverlay>().single()
        assertEquals(app.getString(R.string.mgrs), overlay.getDescription(app))
        // the lines of the 100 km squares: far fewer than the lat/lon grid's
        assertTrue(gridPixels(draw(act.mapView)) in 300 until latLon / 4)
    }

    /** The pixels in the grid's colour (#8262bf, in thin lines blended with the tiles): bluer than any tile of the map. */
    private fun gridPixels(bmp: Bitmap) =
        IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }.count { (it and 0xff) - (it shr 8 and 0xff) > 0x20 }

    /** The screen the app started last, started. */
    private fun started(): androidx.fragment.app.FragmentActivity {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<androidx.fragment.app.FragmentActivity>
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Taps the entry [key] of the settings screen [act] and starts the screen it opens. */
    private fun openEntry(act: androidx.fragment.app.FragmentActivity, key: String): androidx.fragment.app.FragmentActivity {
        (act.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat).findPreference<Preference>(key)!!.performClick()
        return started()
    }

    @Test
    fun tilesWrapAroundTheWorldAndAreCachedAtLayerZoomXY() {
        val layer = MainMap.open().mapView.tiledMapLayer!!
        val tile = TileCacheEntry(layer, -1, 9, 3)
        assertEquals("tilecache/OsmMapnik/3/7/1.png", tile.relativePath)
        assertEquals(TileServerStub.tileBaseUrl + "3/7/1.png", tile.cacheKey)
    }

    @Test
    fun atTheLayersHighestZoomZoomingInScalesTheTilesUpToThreeSteps() {
        val map = MainMap.open().mapView
        assertTrue(map.applyZoomLevel(18)) // jumps to zoom 18
        repeat(3) { assertTrue(map.zoomIn(null)) }
        assertEquals(18, map.zoomLevel)
        assertEquals(1.71f * 1.71f * 1.71f, map.overZoomFactor, 0.01f)
        assertFalse(map.canZoomIn())
        assertTrue(map.zoomOut(null))
        assertEquals(18, map.zoomLevel)
        assertEquals(1.71f * 1.71f, map.overZoomFactor, 0.01f)
    }

    @Test
    fun aStoredTrackSentToTheMapIsDrawnAndTheMapCentresOnIt() {
        val act = MainMap.open()
        val id = showLakeWalk(act)
        assertEquals(listOf(id), act.overlayManager.getTrackOverlay()!!.getTrackIds()!!.toList())
        val center = act.mapView.resolveMapCenter(geo2.GeoPoint())
        assertEquals(48.01, center.latitude, 0.01)
        assertEquals(11.0, center.longitude, 0.01)
    }

    /** The map gets [shown] (what a list sends it) as its activity on top does. */
    private fun showOnMap(act: MainMapActivity, shown: android.content.Intent) =
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(act, "onNewIntent",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.content.Intent::class.java, shown))

    /** A recorded walk of three fixes stored as a track and sent to the map, as the track list does; returns its id. */
    private fun showLakeWalk(act: MainMapActivity): Long {
        val db = TrackDatabase.getInstance(app)
        for (k in 0 until 3) db.addRecordedPoint(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.0 + k * 0.01; longitude = 11.0; time = 1_800_000_000_000L + k * 60_000 }, 1f, 0f)
        val id = db.saveRecordedTrack(geo2.TrackInfo("Lake walk", null, null))
        TrackDatabase.showTracks(act, longArrayOf(id))
        showOnMap(act, shadowOf(app).nextStartedActivity)
        settle { act.overlayManager.getTrackOverlay()?.getTrackIds() != null }
        return id
    }

    /** A tap on the map just above [at], as a finger gives it; returns the bottom sheet it opened. */
    private fun tapAbove(act: MainMapActivity, at: geo2.GeoPoint): androidx.fragment.app.Fragment? {
        draw(act.mapView)
        val p = act.mapView.toScreenPoint(at, geo2.FloatPoint())!!
        val t = android.os.SystemClock.uptimeMillis()
        act.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, p.x, p.y - 2f, 0))
        act.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, p.x, p.y - 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        return act.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")
    }

    @Test
    fun tappingATrackShownOnTheMapOpensItsSheet() {
        val act = MainMap.open()
        val id = showLakeWalk(act)
        val sheet = tapAbove(act, geo2.GeoPoint(48.0, 11.0)) // its start (a track answers at its ends)
        assertTrue(sheet is app.waypoint.TrackDetailsFragment)
        assertEquals(id, sheet!!.requireArguments().getLong("trackId"))
    }

    @Test
    fun tappingARouteShownOnTheMapOpensItsSheet() {
        val act = MainMap.open()
        val id = RouteDatabase.getOrCompute(app).insertRoute(geo2.RouteInfo("Ridge walk"),
            listOf(geo2.GeoPoint(47.0, 11.0), geo2.GeoPoint(47.01, 11.01), geo2.GeoPoint(47.02, 11.03)))
        // the intent the route list sends for its selection
        val shown = android.content.Intent(app, MainMapActivity::class.java).putExtra("com.miberen.view.what", "com.miberen.view.route").putExtra("routeIds", longArrayOf(id))
        showOnMap(act, shown)
        settle { act.overlayManager.getRouteOverlay()?.getTrackIds()?.isNotEmpty() == true }
        val sheet = tapAbove(act, geo2.GeoPoint(47.0, 11.0)) // its start (a route answers at its ends)
        assertTrue(sheet is app.waypoint.RouteDetailsFragment)
        assertEquals(id, sheet!!.requireArguments().getLong("routeId"))
    }

    @Test
    fun theMapOpensAtThePositionAndZoomLastShown() {
        val act = MainMap.open()
        act.mapView.centerOn(47.3, 8.5)
        assertTrue(act.mapView.applyZoomLevel(9))
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(act)
        val again = MainMap.open().mapView
        assertEquals(9, again.zoomLevel)
        assertEquals(47.3, again.resolveMapCenter(geo2.GeoPoint()).latitude, 0.01)
        assertEquals(8.5, again.resolveMapCenter(geo2.GeoPoint()).longitude, 0.01)
    }

    @Test
    fun waypointsPickedInTheListAreShownAndTheMapCentresOnThem() {
        val act = MainMap.open()
        val store = WaypointStore.getInstance(app)
        val ids = longArrayOf(store.insertWaypointRow(geo2.NamedLocation("Hut", 46.0, 7.0, 0L)),
            store.insertWaypointRow(geo2.NamedLocation("Peak", 46.2, 7.2, 0L)))
        // the intent the waypoint list sends for its selection
        val shown = android.content.Intent(app, MainMapActivity::class.java).putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids").putExtra("wps_ids", ids)
        showOnMap(act, shown)
        assertEquals(listOf("Hut", "Peak"), act.overlayManager.getWaypointOverlay()!!.getWaypoints().map { it.label }.sorted())
        assertEquals(46.1, act.mapView.resolveMapCenter(geo2.GeoPoint()).latitude, 0.01)
    }

    @Test
    fun tappingAWaypointShownOnTheMapOpensItsSheet() {
        val act = MainMap.open()
        val id = WaypointStore.getInstance(app).insertWaypointRow(geo2.NamedLocation("Hut", 46.0, 7.0, 0L))
        act.displayWaypoints(listOf(WaypointStore.getInstance(app).findWaypoint(id)!!))
        val sheet = tapAbove(act, geo2.GeoPoint(46.0, 7.0))
        assertTrue(sheet is app.waypoint.WaypointInfoFragment)
        assertEquals(id, sheet!!.requireArguments().getLong("featureId"))
        // the collapsed sheet shows the whole name (its peek takes the sheet's padding in)
        val name = sheet.requireView().findViewById<TextView>(R.id.tvName)
        val seen = android.graphics.Rect()
        MainMap.idleUntil(100, 20) { name.text.toString() == "Hut" && name.getGlobalVisibleRect(seen) && seen.height() == name.height }
        assertTrue("$seen of ${name.height}", MainMap.shown(name).getGlobalVisibleRect(seen) && seen.height() == name.height)
    }

    @Test
    fun theMenusZoomSliderZoomsTheMapAndUndoReturnsToTheFormerZoom() {
        val act = MainMap.open()
        assertTrue(act.mapView.applyZoomLevel(9))
        MainMap.pickMenu(act, R.string.zoom_levels)
        val slider = act.findViewById<android.widget.SeekBar>(R.id.sb_zoom)
        val min = act.mapView.tiledMapLayer!!.minZoomLevel
        org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(slider, "setProgressInternal",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 12 - min),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        assertEquals(12, act.mapView.zoomLevel)
        act.findViewById<android.view.View>(R.id.bt_undo).performClick()
        assertEquals(9, act.mapView.zoomLevel)
    }

    @Test
    fun theMenuStartsTheMapsModes() {
        val act = MainMap.open()
        MainMap.pickMenu(act, R.string.measure)
        assertTrue(act.mapController.hasActiveMode())
    }
}
