/*
 * Robolectric tests that reach the app's settings screens the way a user does and check that each
 * chosen value changes what the map, lists, previews, services or files show. The map's options
 * entry starts the settings root. Each tapped entry fires an intent, which the helpers take from
 * the application's shadow and build into a set-up activity. prefsOf finds each screen's
 * preference fragment by its "pref_frag" tag. After every tap, idle runs the main looper so that
 * work handed to other threads can post its results before an assertion reads views, stores or
 * preferences.
 */
package com.miberen.mapapp

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreferenceDialogFragmentCompat
import com.miberen.mapapp.prefs.V11MapZoomPreferenceActivity
import com.miberen.mapapp.ui.ColorPaletteDialog
import com.miberen.mapapp.ui.ColorPaletteView
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import android.widget.ListView
import app.dialog2.CacheRootSelectionDialogFragment
import com.miberen.mapapp.prefs.AfterTrackSavePreferenceActivity
import org.robolectric.shadows.ShadowToast
import app.overlay.TrackOverlay
import app.bulkdownload.LayerDatabase
import app.bulkdownload.SearchManager
import app.settings.PrivacySettingsFragment
import android.database.sqlite.SQLiteDatabase
import android.widget.Button
import com.miberen.mapapp.prefs.DeleteSearchHistoryEntriesActivity
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import android.widget.TextView
import app.bulkdownload.WaypointStore
import geo2.NamedLocation
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile
import com.miberen.mapapp.prefs.V11ColorsAndStylesPreferenceActivity
import com.miberen.mapapp.prefs.V11GridOverlayStylePreferenceActivity
import com.miberen.mapapp.prefs.V11LocationOverlayStylePreferenceActivity
import com.miberen.mapapp.prefs.V11LocateMePreferenceActivity
import com.miberen.mapapp.prefs.TrackingServicePreferenceFragmentActivity
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.prefs.V11TrackLiveStylePreferenceActivity
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceActivity
import com.miberen.mapapp.prefs.V11TrackStylePreferenceFragment
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A getter, so each use returns the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The settings root as the map's options entry opens it. */
    private fun openSettings(map: MainMapActivity = MainMap.open()): V11OptionsActivity {
        // openOptions only fires an intent. nextStartedActivity returns the oldest start not yet
        // consumed, so an earlier unread start would be built here instead of the settings.
        map.openOptions()
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(V11OptionsActivity::class.java, intent).setup().get()
    }

    /**
     * Every settings activity used with this helper must host its preference fragment under this
     * tag; the cast throws if it is missing or of another type.
     */
    private fun prefsOf(act: FragmentActivity) =
        act.supportFragmentManager.findFragmentByTag("pref_frag") as PreferenceFragmentCompat

    /** Taps the entry [key] of [act]'s settings screen and starts the screen it opens. */
    private fun <T : Activity> open(act: FragmentActivity, key: String, cls: Class<T>): T = open(prefsOf(act), key, cls)

    private fun <T : Activity> open(prefs: PreferenceFragmentCompat, key: String, cls: Class<T>): T {
        prefs.findPreference<Preference>(key)!!.performClick()
        val intent = shadowOf(app).nextStartedActivity
        // The class name is checked before building, so an entry that starts the wrong screen
        // fails here rather than later in a cast or a view lookup.
        assertEquals(cls.name, intent.component!!.className)
        // setup runs the activity through create, start, resume and visible, so the returned
        // screen already has its fragments attached.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Lets the main looper run, with time for the work the screens hand to other threads. */
    private fun idle() = repeat(10) {
        // Each of the ten rounds gives other threads 50 ms of real time, then runs the looper 300
        // ms ahead, so one call advances the fake clock about 3 s in all.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }

    /** A tile-server layer the user added (the preview's map needs one), stored in layers.db. */
    private fun addMapLayer() {
        val layer = CustomTileCacheInfo()
        // The tile URL is on the loopback address, so the previews never fetch tiles from outside
        // the test machine.
        layer.initialize(app, CustomTileCacheInfo.TileCacheConfig("osm", "http://127.0.0.1:9/tiles/", null, "Test", "Test",
            ".png", null, 0, 18, 256, true, false), null)
        // Only the stored row matters to the previews; the layer is initialised first so the row
        // carries its config.
        LayerDatabase.getInstance(app).insertTileServerLayer(app, layer, true, false, null)
    }

    @Test
    fun settingsRootShowsTheFreeVersionsEntriesAndAsksForARestartWhenTheLanguageChanges() {
        val root = prefsOf(openSettings())
        // Neither the restore entry nor the data protection entry may appear on this root without
        // the sw600dp qualifier, while the rate-the-app entry must.
        assertNull(root.findPreference<Preference>("prefs_restore"))
        assertNull(root.findPreference<Preference>("pkey_dataprotection"))
        assertNotNull(root.findPreference<Preference>("prefscreen_app_rate"))
        // The data folder entry's summary is the absolute path of the app's data root directory.
        assertEquals(AppHelper.getDataRootDir(app).absolutePath, root.findPreference<Preference>("tileCacheRoot")!!.summary)
        // commit writes synchronously on the test's main thread, so the change listener has
        // already shown the restart dialog when the next line reads it, with no idle needed.
        root.preferenceManager.sharedPreferences!!.edit().putString("cb_custom_locale", "de").commit()
        assertEquals(app.getString(R.string.restart_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /** The elevation text of the waypoint list's "Hut" row, the list opened from the map's drawer. */
    private fun hutElevationShown(map: MainMapActivity): String {
        // The list is read only after idle, so rows loaded by work on other threads are already in
        // its adapter.
        val list = MainMap.waypointList(map).listView
        idle()
        // first throws if no row is "Hut"; rows that are not a NamedLocation are skipped by the
        // safe cast.
        val hut = (0 until list.count).first { (list.getItemAtPosition(it) as? NamedLocation)?.label == "Hut" }
        // The row view is built fresh from the adapter with no recycled view, so it reflects the
        // unit in force now.
        return list.adapter.getView(hut, null, list).findViewById<TextView>(ResourceIds.elev).text.toString()
    }

    @Test
    fun theUnitChosenInTheSettingsIsTheOneTheWaypointListShowsHeightsInFromTheStart() {
        // Stored before the map opens, so the first check covers the unit read at start-up, not
        // only a unit applied on a change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cb_units_list", "2").commit() // imperial, chosen in an earlier run
        // Only the unit suffix of the shown height is checked, not the converted number.
        WaypointStore.getInstance(app).insertWaypointRow(NamedLocation("Hut", 47.1, 11.2, 0L).apply { altitude = 100f })
        val map = MainMap.open()
        val feet = hutElevationShown(map)
        // The shown text doubles as the failure message, so a failure prints what the row said.
        assertTrue(feet, feet.endsWith(app.getString(res.StringRes.unit_ft)))
        val units = open(openSettings(map), "prefs_v11unitsandformatspreference", V11UnitsAndFormatsPreferenceActivity::class.java)
        // Setting value persists it and notifies listeners as a user's choice would; the map
        // opened earlier stays open and must reformat the same row.
        prefsOf(units).findPreference<ListPreference>("cb_units_list")!!.value = "1"
        val metres = hutElevationShown(map)
        assertTrue(metres, metres.endsWith(app.getString(res.StringRes.unit_m)))
    }

    /** The sample track the track style screen's preview draws. */
    private fun previewTrack(act: V11TrackStylePreferenceActivity): TrackOverlay {
        val preview = act.supportFragmentManager.findFragmentById(ViewIds.fragment_map_preview_pref) as TileMapPreviewFragment
        // The cast fails if the overlay at this position of the preview's manager is not a track
        // overlay.
        return preview.getOverlayManager(-1).getOverlay(3) as TrackOverlay
    }

    @Test
    fun trackColourPickedInTheTrackStyleScreenIsTheColourThePreviewDrawsTheTrackIn() {
        // Called before any screen opens, so the layer exists when the preview starts.
        addMapLayer()
        val styles = open(openSettings(), "prefs_v11colorsandstylespreference", V11ColorsAndStylesPreferenceActivity::class.java)
        val trackStyle = open(styles, "prefs_track_style", V11TrackStylePreferenceActivity::class.java)
        idle()
        // Before any colour is picked, the preview draws exactly one sample track.
        assertEquals(1, previewTrack(trackStyle).getTrackCount())
        val frag = trackStyle.supportFragmentManager.findFragmentById(ViewIds.prefTrackFrg) as V11TrackStylePreferenceFragment
        // paletteOf has already checked the palette has a size. With three cells a row, width / 6
        // is the centre of the first column, and height / 8 stays in the first row as long as the
        // palette has at most four rows.
        val palette = paletteOf(frag, "pref_track_style_color")
        // the palette's first colour, tapped in its top left cell (three cells a row)
        palette.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, palette.width / 6f, palette.height / 8f, 0))
        idle() // the preview's track takes the colour at once
        // The expected colour is entry 0 of the palette's resource array, compared with the colour
        // of the last of the preview's track ids.
        val first = app.resources.getIntArray(IconIds.trackColorPalette)[0]
        assertEquals(first, previewTrack(trackStyle).let { it.getTrackColor(it.getTrackIds()!!.last()) })

        // A second track style screen opened from the same styles activity has a new preview, so
        // the colour must have been kept outside the first screen.
        val again = open(styles, "prefs_track_style", V11TrackStylePreferenceActivity::class.java)
        idle()
        val tracks = previewTrack(again)
        assertEquals(first, tracks.getTrackColor(tracks.getTrackIds()!!.last()))
    }

    /** Taps the colour entry [key] of a style screen and returns the palette its dialog shows, checked to be shown with a size. */
    private fun paletteOf(prefs: PreferenceFragmentCompat, key: String): ColorPaletteView {
        prefs.findPreference<Preference>(key)!!.performClick()
        idle()
        // single fails if the tap opened no palette dialog or more than one.
        val dlg = prefs.parentFragmentManager.fragments.filterIsInstance<ColorPaletteDialog>().single()
        val palette = dlg.requireView().findViewById<ColorPaletteView>(ViewIds.colorPalette)
        // The measured size is the failure message, so a palette laid out at zero size fails
        // showing its numbers.
        assertTrue("${palette.width} x ${palette.height}", palette.isShown && palette.width > 0 && palette.height > 0)
        return palette
    }

    @Test
    fun everyStyleScreenOpensFromColoursAndStylesWithItsMapPreview() {
        addMapLayer()
        val styles = open(openSettings(), "prefs_v11colorsandstylespreference", V11ColorsAndStylesPreferenceActivity::class.java)
        // Each triple holds a styles entry key, the screen it must start and the colour entry to
        // try. The colour entry is null for the waypoints screen, which has no palette to check.
        for ((key, cls, colourKey) in listOf(Triple("prefs_grid_overlay_style", V11GridOverlayStylePreferenceActivity::class.java, "pref_gridoverlay_line_color"),
                Triple("prefs_location_overlay_style", V11LocationOverlayStylePreferenceActivity::class.java, "pref_loc_overlay_style_color"),
                Triple("prefs_map_waypoints", V11MapWaypointsPreferenceActivity::class.java, null),
                Triple("prefs_track_live_style", V11TrackLiveStylePreferenceActivity::class.java, "pref_live_track_style_color"))) {
            val screen = open(styles, key, cls)
            idle()
            val preview = screen.supportFragmentManager.findFragmentById(ViewIds.fragment_map_preview_pref) as TileMapPreviewFragment
            // initialized is read after idle, since parts of the preview's setup may finish
            // through posted work.
            assertTrue(cls.simpleName, preview.initialized)
            // These screens are searched for their one preference fragment by type rather than by
            // the "pref_frag" tag.
            colourKey?.let { paletteOf(screen.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single(), it) }
        }
    }

    /** Taps the list entry [key] of [prefs] and the item [label] in the dialog it opens, as a user chooses a value. */
    private fun choose(prefs: PreferenceFragmentCompat, key: String, label: String): ListPreference {
        val list = prefs.findPreference<ListPreference>(key)!!
        list.performClick()
        idle()
        // The ListPreference shows its choices in a dialog fragment under this fixed tag in the
        // preference fragment's parent manager; the cast fails if another dialog is there.
        val dlg = prefs.parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as ListPreferenceDialogFragmentCompat
        val items = (dlg.dialog as AlertDialog).listView
        // The label must match one entry's text exactly, since its index serves as the position
        // and id of the click.
        val at = list.entries.indexOf(label)
        // performItemClick goes through the list's click listener as a tap would, letting the
        // dialog store the value and close.
        items.performItemClick(items.adapter.getView(at, null, items), at, at.toLong())
        idle()
        return list
    }

    @Test
    fun aCoordinateReferenceChosenFromTheUnitsAndFormatsScreenFormatsTheWaypointList() {
        val map = MainMap.open()
        val units = prefsOf(open(openSettings(map), "prefs_v11unitsandformatspreference", V11UnitsAndFormatsPreferenceActivity::class.java))
        val ref = choose(units, "pref_def_coord_ref", "GDA94 (EPSG:4283)") // offered, as more than one reference is configured
        // The stored value is the lower-case code, while the summary shows the entry's label.
        assertEquals("epsg:4283", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_def_coord_ref", null))
        assertEquals("GDA94 (EPSG:4283)", ref.summary)
        // each reference offered is computed here: a waypoint's row in the list shows its coordinates in it
        assertTrue(ref.entryValues.all { CrsSupport.getInstance().isSupported(AppHelper.prefStringToSrsCode(it.toString())) })
        // The waypoint table is emptied first, so "Hut" is the only waypoint and single below
        // cannot meet a second match.
        WaypointStore.get(app).apply { getDatabase().execSQL("delete from waypoints") }.insertWaypointRow(NamedLocation("Hut", 47.40, 10.95, 0L))
        val rows = MainMap.shown(MainMap.waypointList(map).listView)
        // Only rows laid out as children of the list are searched, so the row must be visible.
        // Rows without a name view get an empty label from the elvis.
        val hut = (0 until rows.childCount).map { rows.getChildAt(it) }.single { (it.findViewById<TextView>(ResourceIds.name)?.text ?: "") == "Hut" }
        // The stored 47.40, 10.95 must show with four decimals, hemisphere letters and the chosen
        // reference in brackets.
        assertEquals("47.4000° N 10.9500° E (EPSG:4283)", MainMap.shown(hut.findViewById<TextView>(ResourceIds.coord)).text.toString())
    }

    @Test
    fun aGotoEndsWithinTheStopDistanceSetOnTheMapZoomAndToolsScreen() {
        val tools = prefsOf(open(openSettings(), "prefs_v11mapzoompreference", V11MapZoomPreferenceActivity::class.java))
        choose(tools, "pref_goto_stop_dist", "50 m")
        // The entry value is stored as the string "50", not as a number.
        assertEquals("50", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_goto_stop_dist", null))
        // the tracking service reads the distance when it starts: a goto to the hut ends at the first fix within 50 m of it
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val map = MainMap.open()
        // The map's service reference is set only after looper work, so the test waits until it is
        // there.
        MainMap.idleUntil { map.trackingService != null }
        val service = map.trackingService!!
        // startGoto must accept the target before any fix is simulated.
        assertTrue(service.startGoto(47.0, 11.0, "Hut", -1))
        // One degree of latitude is about 111 km, so 0.001° is about 111 m, outside 50 m, and
        // 0.0003° is about 33 m, inside it.
        for ((lat, goes) in listOf(47.001 to true, 47.0003 to false)) { // about 110 m, then 33 m from the hut
            // Only latitude changes, along the hut's meridian, so each distance comes from the
            // latitude difference alone.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 11.0; accuracy = 5f; time = System.currentTimeMillis() })
            idle()
            // Bit 512 of the service state must still be set after the far fix and cleared after
            // the near one.
            assertEquals("at $lat", goes, service.currentState and 512 != 0)
        }
        // with nothing else running, the service leaves the foreground: its notification is gone
        assertNull(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(11))
    }

    /** Stores two searches in the history and opens the settings' data protection screen. */
    private fun openDataProtectionWithTwoSearches(): PrivacySettingsFragment {
        val search = SearchManager.getInstance(app)!!
        // The search manager's private db field is read by reflection, so rows go in directly
        // without running a search.
        val db = SearchManager::class.java.getDeclaredField("db").apply { isAccessible = true }.get(search) as SQLiteDatabase
        // Two rows make the history count of two that both data protection tests rely on.
        db.execSQL("INSERT INTO searches (time, term) VALUES (1, 'Berlin'), (2, 'Rome')")
        val settings = openSettings()
        // This entry is only found under the sw600dp qualifier both callers set; the root test
        // without it expects none. It opens a fragment in the same activity rather than starting a
        // new one.
        prefsOf(settings).findPreference<Preference>("pkey_dataprotection")!!.performClick()
        idle()
        return settings.supportFragmentManager.fragments.filterIsInstance<PrivacySettingsFragment>().single()
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun searchHistoryIsDeletedFromTheDataProtectionScreen() {
        val privacy = openDataProtectionWithTwoSearches()
        val delete = open(privacy, "ps_cat_dataprotection_search", DeleteSearchHistoryEntriesActivity::class.java)
        idle()
        // The delete button is pressed with no selection step, and every history row must be gone
        // afterwards.
        MainMap.shown(delete.findViewById<Button>(ViewIds.btDelete)).performClick()
        idle()
        assertEquals(0, SearchManager.getInstance(app)!!.getHistoryCount())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun theDataProtectionScreenCountsTheSearchHistoryAndOffersNoPersonalizedAdsWhereTheAppDoesNot() {
        val privacy = openDataProtectionWithTwoSearches()
        assertNull(privacy.findPreference<Preference>("personalized_ads")) // the app's bool resource (colorIdB) is false
        // Quantity 2 picks the plural form and 2 fills in its number; that text is then formatted
        // into the summary string.
        val count = app.resources.getQuantityString(PluralResources.searchHistoryEntries, 2, 2)
        assertEquals(app.getString(StringRes.searchHistorySummary, count),
            privacy.findPreference<Preference>("ps_cat_dataprotection_search")!!.summary)
    }

    @Test
    fun backupFromTheSettingsWritesTheDatabasesWithTheirCounts() {
        val settings = openSettings()
        val store = WaypointStore.getInstance(app)
        // Inserted after the settings open but before the backup screen starts, so the count it
        // shows includes this row.
        store.insertWaypointRow(NamedLocation("Hut", 47.1, 11.2, 0L))
        val backup = open(settings, "prefs_backup", BackupActivity::class.java)
        idle()
        // The shown count must equal the store's total, including any waypoints the store held
        // before.
        assertEquals(store.countAll().toString(), MainMap.shown(backup.findViewById<TextView>(R.id.tv_waypoints)).text.toString())
        MainMap.shown(backup.findViewById<Button>(R.id.bt_backup)).performClick()
        idle()
        // After the backup, the status view holds the path of the written archive.
        val file = File(MainMap.shown(backup.findViewById<TextView>(R.id.tv_backup_status)).text.toString())
        // Every entry is read into memory by name inside use, so the zip is closed before the
        // assertions.
        val entries = ZipFile(file).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes() } }
        // The archive must hold exactly these four entries.
        assertEquals(setOf("meta.inf", "waypoints.db", "tracks.db", "routes.db"), entries.keys)
        val meta = JSONObject(String(entries.getValue("meta.inf")))
        assertEquals(store.countAll(), meta.getLong("count_waypoints"))
        assertEquals(14, meta.getInt("db_waypoints_version"))
    }

    @Test
    fun locateMeAndTheLocationProviderOpenFromTheRootWithTheKeysTheServiceReads() {
        val root = openSettings()
        val locateMe = prefsOf(open(root, "prefs_v11locatemepreference", V11LocateMePreferenceActivity::class.java))
        // Nothing in this test writes these keys, so the values checked are the screens' defaults.
        assertEquals("1", locateMe.findPreference<ListPreference>("cb_locate_me_size_min_time_list")!!.value)
        assertEquals("0", locateMe.findPreference<ListPreference>("cb_locate_me_size_min_dist_list")!!.value)
        val provider = prefsOf(open(root, "prefs_trackingservicepreferencefragment", TrackingServicePreferenceFragmentActivity::class.java))
        assertEquals("ALocationProviderALM", provider.findPreference<ListPreference>("location_provider_typeid")!!.value)
        assertTrue(provider.findPreference<SwitchPreferenceCompat>("cb_beep_on_fix")!!.isChecked) // the service beeps unless set off
    }

    @Test
    fun everyEntryOfTheSettingsRootOpensItsScreen() {
        val root = prefsOf(openSettings())
        // The root's direct entries and the children of its groups are flattened one level. Only
        // entries with an intent, the ones that start a screen, are kept.
        val entries = (0 until root.preferenceScreen.preferenceCount).map { root.preferenceScreen.getPreference(it) }
            .flatMap { if (it is PreferenceGroup) (0 until it.preferenceCount).map(it::getPreference) else listOf(it) }
            .filter { it.intent != null }
        // Requiring at least ten entries makes the test fail if the flattening finds too few.
        assertTrue(entries.size >= 10)
        for (entry in entries) {
            // The class to expect is taken from each entry's own intent, so open's assertion
            // checks that the started activity is the one the entry declares.
            val screen = open(root, entry.key, Class.forName(entry.intent!!.component!!.className).asSubclass(Activity::class.java))
            idle()
            assertTrue(entry.key, !screen.isDestroyed)
        }
        // The after-save screen is opened once more to read its list values, which nothing in this
        // test has set.
        val afterSave = prefsOf(open(root, "prefs_aftertracksavepreference", AfterTrackSavePreferenceActivity::class.java))
        assertEquals("pref_wf_show_on_map", afterSave.findPreference<ListPreference>("pkey_wf_track_save")!!.value)
        assertEquals("gpx", afterSave.findPreference<ListPreference>("pkey_wf_track_save_export_format")!!.value)
    }

    /** "Long click sets a marker", switched on from the settings root's map markers screen, works on the map that stays open
     *  (where a long press opened nothing before). */
    @Test
    fun markersOnLongClickSwitchedOnInTheSettingsWorkOnTheOpenMap() {
        val map = MainMap.open()
        val mv = map.mapView
        // Each press is a down and an up at the view's centre with one second of looper time
        // between them, and the up carries its down time plus 1000.
        fun longPress() {
            val t = android.os.SystemClock.uptimeMillis()
            mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, mv.width / 2f, mv.height / 2f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000))
            mv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, mv.width / 2f, mv.height / 2f, 0))
            idle()
        }
        longPress()
        assertNull(map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag"))
        val markers = prefsOf(open(openSettings(map), "prefs_v11mapmarkerpreference", com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity::class.java))
        // Clicking the switch toggles and stores it while the map stays open, so the map must pick
        // up the change without restarting.
        markers.findPreference<SwitchPreferenceCompat>("mrkr.lng_clck")!!.performClick()
        longPress()
        val sheet = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as app.waypoint.MarkerInfoFragment
        // The sheet must be both shown and laid out with a height, not just added.
        assertTrue(sheet.requireView().isShown && sheet.requireView().height > 0)
    }

    @Test
    fun theDataFolderEntryOffersTheStorageFoldersWithTheCurrentOneMarked() {
        val settings = openSettings()
        // The stored root is read before the dialog opens, to compare with after the tap.
        val root = PreferenceManager.getDefaultSharedPreferences(app).getString("sdcard.cache.root", null)
        prefsOf(settings).findPreference<Preference>("tileCacheRoot")!!.performClick()
        idle()
        val dlg = settings.supportFragmentManager.findFragmentByTag("cache_root_dlg") as CacheRootSelectionDialogFragment
        val list = dlg.requireView().findViewById<ListView>(android.R.id.list)
        // single fails unless exactly one folder is marked as the current one.
        val current = (0 until list.count).single { (list.getItemAtPosition(it) as CacheRoots.CacheRootItem).isSelected() }
        // Choosing the folder already in use shows a toast and must leave the stored root
        // unchanged.
        list.performItemClick(list.adapter.getView(current, null, list), current, 0)
        assertEquals("This location is currently set", ShadowToast.getTextOfLatestToast())
        assertEquals(root, PreferenceManager.getDefaultSharedPreferences(app).getString("sdcard.cache.root", null))
    }

    @Test
    fun guidedNavigationIsSwitchedOnInTheSettingsNavigationScreen() {
        val settings = openSettings()
        prefsOf(settings).findPreference<Preference>("prefs_navigation")!!.performClick()
        idle()
        // The navigation entry opens a fragment inside the settings activity, found among its
        // fragments by type.
        val nav = settings.supportFragmentManager.fragments.filterIsInstance<app.settings.NavigationSettingsFragment>().single()
        val guided = nav.findPreference<androidx.preference.SwitchPreferenceCompat>("cb_nav_guided_navigation")!!
        assertEquals(app.getString(R.string.guidedNavigationOffSummary), guided.summary)
        guided.performClick()
        idle()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cb_nav_guided_navigation", false)) // what RouteFragment.beginNavigation reads
        // Once the switch is on, the summary is empty; only the off state shows a summary text.
        assertEquals("", guided.summary)
    }
}
