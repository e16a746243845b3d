package com.miberen.mapapp

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.content.DialogInterface
import android.os.PowerManager
import android.widget.EditText
import app.geo.BitMaskUtils
import app.bulkdownload.TrackDatabase
import app.dialog2.TimedSelectionDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The track jobs, each from the program's start. */
@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val lm get() = app.getSystemService(LocationManager::class.java)
    private val db get() = TrackDatabase.getOrCompute(app)

    /** The track store is kept by the process between tests: each starts with no tracks and no recording. */
    @Before
    fun noTracks() {
        db.deleteTracks(db.queryTrackInfos(null, null, null).map { it.id }.toLongArray() + 64558L)
    }

    /** Fine location granted and the GPS provider on, as on a phone ready to record. */
    private fun gpsReady() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /** The trip master, opened from the map's drawer hook, once the tracking service is bound to it. */
    private fun tripMaster(map: MainMapActivity): TripMasterActivity {
        map.openTripMaster()
        val tm = Robolectric.buildActivity(TripMasterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        settle { tm.service != null }
        return tm
    }

    /** Presses the record button of the trip master's menu and walks 200 m north in three fixes. */
    private fun recordThreeFixes(tm: TripMasterActivity) {
        shadowOf(tm).clickMenuItem(R.id.OPT_TOGGLE_LAYOUT)
        fix(0.0, 0); fix(100.0, 60); fix(200.0, 120)
        settle { db.queryPointsOfTrack(64558L)?.size == 3 }
    }

    /** Types [name] into the save dialog the activity shows and presses Save. */
    private fun saveAs(act: androidx.fragment.app.FragmentActivity, name: String) {
        settle { act.supportFragmentManager.fragments.any { it is TrackSaveDialogFragment } }
        val dlg = act.supportFragmentManager.fragments.filterIsInstance<TrackSaveDialogFragment>().single().dialog as android.app.AlertDialog
        dlg.findViewById<EditText>(ViewIds.etName).setText(name)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { db.queryTrackInfos("name=?", arrayOf(name), null).isNotEmpty() }
    }

    /** One GPS fix from the location manager, [north] metres north of 52.5 N 13.4 E, [sec] seconds into the walk. */
    private fun fix(north: Double, sec: Long) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5 + north / 111_195.0; longitude = 13.4; accuracy = 5f; altitude = 40.0 + north / 10
            time = 1_800_000_000_000L + sec * 1000
        })
        settle { false }
    }

    /** Runs the main looper (and lets the service's worker thread run) until [done] or about 5 s. */
    private fun settle(done: () -> Boolean) = MainMap.idleUntil(done = done)


    /** A walk of three fixes 100 m apart, stored as the track [name] (as a saved recording is); returns its id. */
    private fun storedTrack(name: String): Long {
        for (i in 0..2) db.addRecordedPoint(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5 + i * 100 / 111_195.0; longitude = 13.4; time = 1_800_000_000_000L + i * 60_000L }, 1.6f, 0f)
        return db.saveRecordedTrack(geo2.TrackInfo(name, "", null))
    }

    /** The track list opened from the map's drawer hook, with the row of [trackId] long-pressed into the action mode. */
    private fun trackListWith(map: MainMapActivity, trackId: Long): com.miberen.mapapp.lists.TrackListActivity {
        map.openTrackList()
        val list = Robolectric.buildActivity(com.miberen.mapapp.lists.TrackListActivity::class.java, shadowOf(app).nextStartedActivity).setup().visible().get()
        val rv = list.findViewById<androidx.recyclerview.widget.RecyclerView>(ViewIds.recyclerView)
        settle { rv.adapter?.itemCount == 1 && rv.childCount == 1 }
        rv.getChildAt(0).performLongClick()
        settle { actionMode(list) != null }
        return list
    }

    /** Presses the item [id] of the list's action mode (1 show, 2 delete). */
    private fun actionMode(list: com.miberen.mapapp.lists.ItemListActivity) =
        com.miberen.mapapp.lists.ItemListActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as androidx.appcompat.view.ActionMode?

    private fun pressAction(list: com.miberen.mapapp.lists.ItemListActivity, id: Int) {
        (actionMode(list)!!.menu as androidx.appcompat.view.menu.MenuBuilder).performIdentifierAction(id, 0)
        settle { false }
    }

    /** Opens the map with a GPS ready and starts a recording through the tracking service; its binder. */
    private fun startRecording(): TrackingService.TrackingBinder {
        gpsReady()
        val map = MainMap.open()
        settle { map.trackingService != null }
        return map.trackingService!!.also { it.startTrackRecord() }
    }

    /** The service that [binder] belongs to (the binder is its inner class). */
    private fun serviceOf(binder: TrackingService.TrackingBinder) =
        binder.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(binder) as TrackingService

    @Test
    fun recordTrack_pointsAndSegmentsUnderTheRecordingId() {
        val binder = startRecording()
        fix(0.0, 0); fix(100.0, 60); fix(200.0, 120)
        settle { db.queryPointsOfTrack(64558L)?.size == 3 }
        assertTrue(binder.pauseTrackRecord())
        assertTrue(binder.resumeTrackRecord())
        fix(300.0, 180); fix(400.0, 240)
        settle { db.queryPointsOfTrack(64558L)?.size == 5 }
        assertEquals(5, db.queryPointsOfTrack(64558L)!!.size)
        val recorded = db.getRecordedTrack()!!
        assertEquals(2, recorded.getSegmentCount())                 // the pause closed the first segment
        assertEquals(3, recorded.segments[0].points!!.size)
        assertTrue(db.hasRecordedPoints())
    }

    /** A recording started after a paused and stopped one counts its time from zero while it waits for a fix. */
    @Test
    fun recordAgain_theNewRecordingsTimeStartsFromZero() {
        val binder = startRecording()
        fix(0.0, 0)
        assertTrue(binder.pauseTrackRecord())
        binder.stopTrackRecord()
        binder.startTrackRecord()
        assertEquals(0L, binder.elapsedTime)
    }

    /** A recording paused when the service ends is paused again at its next start; once stopped, it is not. */
    @Test
    fun aStoppedRecordingIsNotRestoredAsPausedAtTheNextStart() {
        fun restarted(old: TrackingService.TrackingBinder): TrackingService.TrackingBinder {
            serviceOf(old).onDestroy()
            val service = Robolectric.buildService(TrackingService::class.java).create().get()
            return service.onBind(android.content.Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        }
        val binder = startRecording()
        fix(0.0, 0)
        assertTrue(binder.pauseTrackRecord())
        val again = restarted(binder)
        assertEquals(256, again.currentState and 256)
        again.stopTrackRecord()
        assertEquals(0, restarted(again).currentState and 256)
    }

    @Test
    fun recordTrack_theFirstFixBeepsWithTheFixSound() {
        val binder = startRecording()
        fix(0.0, 0)
        val service = serviceOf(binder)
        val sounds = shadowOf(service.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(service) as android.media.SoundPool)
        assertTrue(sounds.wasResourcePlayed(R.raw.fix))
        assertFalse(sounds.wasResourcePlayed(R.raw.pause))
    }

    /** Locate me is refused while a recording waits for its first fix, so that fix still starts the recording. */
    @Test
    fun recordTrack_locateMeAskedWhileWaitingForTheFirstFixIsRefused() {
        val binder = startRecording()
        assertEquals(1, binder.startLocateMe())
        fix(0.0, 0)
        assertEquals(128, binder.currentState and 128)
    }

    /** Two fixes half a second apart: the acceleration is the speed gained per second. */
    @Test
    fun recordTrack_fixesHalfASecondApartGiveTheSpeedGainedPerSecond() {
        val binder = startRecording()
        for ((ms, speed) in listOf(0L to 0f, 500L to 2f)) {
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.5 + ms / 1e6; longitude = 13.4; accuracy = 5f; this.speed = speed; time = 1_800_000_000_000L + ms
            })
            settle { false }
        }
        assertEquals(4f, binder.currentAcceleration, 0.01f)
    }

    @Test
    fun tripMaster_recordsFromItsMenuAndShowsTheServiceValues() {
        gpsReady()
        val tm = tripMaster(MainMap.open())
        recordThreeFixes(tm)
        assertTrue(BitMaskUtils.hasFlag(tm.service!!.currentState, 128))
        assertEquals(3, db.queryPointsOfTrack(64558L)!!.size)
        val texts = ArrayList<String>()
        fun walk(v: android.view.View) { if (v is android.widget.TextView && v.isShown && v.width > 0 && v.height > 0) texts.add(v.text.toString()); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        settle { true }                                              // the next frame lays the fields out
        walk(tm.findViewById(ViewIds.fieldGrid))
        assertTrue(texts.toString(), texts.any { it.startsWith("52.5") && it.contains("13.4") })   // the coordinates field, from the service's location
        val cells = tm.findViewById<android.view.ViewGroup>(ViewIds.fieldGrid).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
        assertTrue(cells.map { it.height }.toString(), cells.all { it.height >= cells[0].height })  // each row of fields as high as the first
    }

    /** While recording, the field selection is a dialog that closes itself; its Cancel closes it at once. */
    @Test
    fun tripMaster_whileRecordingTheFieldSelectionsCancelClosesIt() {
        gpsReady()
        val tm = tripMaster(MainMap.open())
        recordThreeFixes(tm)
        shadowOf(tm).clickMenuItem(405)                              // the field selection
        settle { tm.supportFragmentManager.fragments.any { it is TimedSelectionDialog } }
        val dlg = tm.supportFragmentManager.fragments.filterIsInstance<TimedSelectionDialog>().single()
        MainMap.shown(dlg.requireView().findViewById<android.widget.ListView>(R.id.list))
        val cancel = MainMap.shown(dlg.requireView().findViewById<android.widget.Button>(R.id.bt_negative))
        assertEquals(tm.getString(R.string.cancel), cancel.text.toString())
        cancel.performClick()
        settle { tm.supportFragmentManager.fragments.none { it is TimedSelectionDialog } }
        assertTrue(tm.supportFragmentManager.fragments.none { it is TimedSelectionDialog })
    }

    /** A field's menu button opens its menu; "show enlarged" shows the field in a popup, which its close button closes. */
    @Test
    fun tripMaster_aFieldsMenuShowsItEnlargedAndThePopupsCloseButtonClosesIt() {
        val tm = tripMaster(MainMap.open())
        val field = tm.findViewById<android.view.ViewGroup>(ViewIds.fieldGrid).getChildAt(0)
        MainMap.shown(field.findViewById<android.widget.ImageButton>(R.id.fieldButton)).performClick(); settle { true }
        val menu = shadowOf(app).latestPopupWindow.contentView as android.widget.ListView  // the field's menu drops down
        val enlarged = (0 until menu.count).single { (menu.adapter.getItem(it) as android.view.MenuItem).title == tm.getString(StringResIds.showEnlarged) }
        menu.performItemClick(menu.adapter.getView(enlarged, null, menu), enlarged, 0); settle { true }
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        MainMap.shown(popup.contentView.findViewById<android.view.View>(R.id.dismissButton)).performClick()
        assertFalse(popup.isShowing)
    }

    @Test
    fun saveRecording_stopInTheTripMaster_newTrackShownOnTheMap() {
        gpsReady()
        val tm = tripMaster(MainMap.open())
        recordThreeFixes(tm)
        shadowOf(tm).clickMenuItem(160905)                        // "sync": the track button while recording stops it
        saveAs(tm, "Evening walk")
        val saved = db.queryTrackInfos("name=?", arrayOf("Evening walk"), null).single()
        assertEquals(3, saved.pointCount)
        assertTrue(!db.hasRecordedPoints())
        settle { false }
        val shown = generateSequence { shadowOf(app).nextStartedActivity }.first { it.hasExtra("com.miberen.view.what") }
        assertEquals("com.miberen.view.tracks", shown.getStringExtra("com.miberen.view.what"))
        assertEquals(saved.id, shown.getLongArrayExtra("trackIds")!!.single())
    }

    @Test
    fun trackList_deleteTheSelectedTrack_itsRowIsGone() {
        val id = storedTrack("Morning walk")
        val list = trackListWith(MainMap.open(), id)
        pressAction(list, 2)                                        // delete, then confirm
        val dlg = list.supportFragmentManager.fragments.filterIsInstance<app.dialog2.AlertDialogFragment>().single().dialog as android.app.AlertDialog
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { db.queryTrackInfos(null, null, null).isEmpty() }
        assertTrue(db.queryTrackInfos("_id=?", arrayOf(id.toString()), null).isEmpty())
        assertTrue(db.queryPointsOfTrack(id).isNullOrEmpty())
    }

    @Test
    fun trackList_showTheSelectedTrack_theMapIsAskedToShowIt() {
        val id = storedTrack("Morning walk")
        val list = trackListWith(MainMap.open(), id)
        pressAction(list, 1)                                        // show
        val shown = shadowOf(app).nextStartedActivity
        assertEquals("com.miberen.view.tracks", shown.getStringExtra("com.miberen.view.what"))
        assertEquals(id, shown.getLongArrayExtra("trackIds")!!.single())
    }

    @Test
    fun unsavedRecording_recordAgain_theLeftoverIsSavedFromItsScreen() {
        gpsReady()
        for (i in 0..2) db.addRecordedPoint(Location(LocationManager.GPS_PROVIDER).apply {   // a recording never saved
            latitude = 52.5 + i * 100 / 111_195.0; longitude = 13.4; time = 1_800_000_000_000L + i * 60_000L }, 1.6f, 0f)
        val tm = tripMaster(MainMap.open())
        shadowOf(tm).clickMenuItem(R.id.OPT_TOGGLE_LAYOUT)          // record: the leftover points are asked about first
        val next = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == UnsavedTrackDataActivity::class.java.name }
        val unsaved = Robolectric.buildActivity(UnsavedTrackDataActivity::class.java, next).setup().get()
        val preview = unsaved.supportFragmentManager.findFragmentById(ResourceIds.mapFragment) as TileMapPreviewFragment
        settle { (preview.getOverlayManager(-1).getOverlay(3) as app.overlay.TrackOverlay).getTrackCount() == 1 }   // its map shows the leftover
        MainMap.shown(preview.requireView())
        assertEquals(1, (preview.getOverlayManager(-1).getOverlay(3) as app.overlay.TrackOverlay).getTrackCount())
        MainMap.shown(unsaved.findViewById<android.widget.Button>(ResourceIds.btSaveDialog)).performClick()
        saveAs(unsaved, "Leftover walk")
        assertEquals(3, db.queryTrackInfos("name=?", arrayOf("Leftover walk"), null).single().pointCount)
        assertTrue(!db.hasRecordedPoints())
    }

    @Test
    fun freeVersion_fiveStoredTracks_recordingDoesNotStart() {
        gpsReady()
        repeat(5) { storedTrack("Walk $it") }
        val tm = tripMaster(MainMap.open())
        shadowOf(tm).clickMenuItem(R.id.OPT_TOGGLE_LAYOUT)
        settle { tm.supportFragmentManager.fragments.any { it is UpgradeDialogFragment } }
        val reminder = tm.supportFragmentManager.fragments.filterIsInstance<UpgradeDialogFragment>().single()
        assertEquals(app.getString(StringRes.upgradeLimitFiveMsg, 5), reminder.requireArguments().getString("msg"))
        assertEquals(0, tm.service!!.currentState and 386)          // neither waiting for a fix, recording nor paused
    }

    @Test
    fun saveRecording_intoTheFolderChosenInTheSaveDialog() {
        gpsReady()
        val folderId = db.getDatabase().insert("tracks", null, android.content.ContentValues().apply { put("name", "Holidays"); put("itemType", 1) })
        val tm = tripMaster(MainMap.open())
        recordThreeFixes(tm)
        shadowOf(tm).clickMenuItem(160905)
        settle { tm.supportFragmentManager.fragments.any { it is TrackSaveDialogFragment } }
        val dlg = tm.supportFragmentManager.fragments.filterIsInstance<TrackSaveDialogFragment>().single().dialog as android.app.AlertDialog
        val spinner = dlg.findViewById<android.widget.Spinner>(ViewIds.spFolder)
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getItemId(it) == folderId })
        saveAs(tm, "Beach walk")
        assertEquals(folderId, db.queryTrackInfos("name=?", arrayOf("Beach walk"), null).single().parentId)
    }

    @Test
    fun aVersion5TrackDatabaseIsUpgradedKeepingItsTracksAndPoints() {
        TrackDatabase.closeDatabase()
        val file = app.getDatabasePath("tracks.db")
        android.database.sqlite.SQLiteDatabase.deleteDatabase(file)
        // version 5: the tables and columns that no upgrade step adds
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name TEXT,activity TEXT,desc TEXT,icon INTEGER,distance DOUBLE,points INTEGER,time INTEGER,duration INTEGER,avg_speed DOUBLE,max_speed DOUBLE,imported INTEGER);")
            old.execSQL("CREATE TABLE trackpoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,track_id INTEGER NOT NULL,lat DOUBLE NOT NULL,lon DOUBLE NOT NULL,speed FLOAT,alt DOUBLE,course FLOAT,acc FLOAT,time INTEGER,dpc INTEGER);")
            old.execSQL("INSERT INTO tracks (_id, name, distance, points, time, duration) VALUES (7, ?, 100.0, 2, ?, 60000)", arrayOf<Any>("Old walk", 1_700_000_000_000L))
            for (i in 0..1) old.execSQL("INSERT INTO trackpoints (track_id, lat, lon, time) VALUES (7, ?, 13.4, ?)", arrayOf<Any>(52.5 + i * 0.0009, 1_700_000_000_000L + i * 60_000))
            old.version = 5
        }
        assertEquals(12, db.getDatabase().version)
        val old = db.queryTrackInfos(null, null, null).single()
        assertEquals(listOf<Any>(7L, "Old walk", 2, -1L), listOf(old.id, old.label, old.pointCount, old.parentId))
        assertEquals(listOf(52.5, 52.5009), db.queryPointsOfTrack(7L)!!.map { it.latitude })
        val added = storedTrack("New walk")                          // saved into the tables of the later steps
        assertEquals(3, db.queryTrackInfos("_id=?", arrayOf(added.toString()), null).single().pointCount)
    }
}
